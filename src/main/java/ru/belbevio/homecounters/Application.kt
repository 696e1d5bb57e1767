/*
 * Sets up process-wide services when the app starts. Koin is started first with every dependency
 * module, then Validator and Yandex Metrica are initialized. Crash collection and
 * MainProcessInitializer run only when the current process name equals the package name. MultiDex
 * is installed earlier, in attachBaseContext, before onCreate runs.
 */
package ru.belbevio.homecounters

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import androidx.multidex.MultiDex
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import core.coreModule
import di.appModule
import di.bleModule
import di.databaseModule
import di.interactorModule
import di.networkModule
import di.preferencesModule
import di.repositoryModule
import di.utilsModule
import di.viewModelModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import parser.Validator
import startup.MainProcessInitializer

class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        // startKoin comes first so that components created later can resolve their dependencies
        // from these modules; Koin may be started only once per process.
        initKoin()

        Validator().init()

        initYandexMetrica()

        // Application.onCreate runs in every process of the app, so this check limits crash
        // collection and MainProcessInitializer to the process named after the package; a null
        // process name counts as not main.
        if (isMainProcess()) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
            MainProcessInitializer().init(this)
        }
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // MultiDex.install has to run here, before onCreate, so classes kept in secondary dex
        // files can load.
        MultiDex.install(this)
    }

    private fun initYandexMetrica() {
        val yandexMetricaConfig = YandexMetricaConfig.newConfigBuilder("YOUR_YANDEX_METRICA_API_KEY")
            .withStatisticsSending(true)
            .handleFirstActivationAsUpdate(true)
            .build()
        YandexMetrica.activate(this, yandexMetricaConfig)
        YandexMetrica.enableActivityAutoTracking(this)
    }

    private fun isMainProcess(): Boolean {
        return packageName == getCurrentProcessName()
    }

    private fun getCurrentProcessName(): String? {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // A null or empty process list both give null, which makes isMainProcess return false.
        val processes = manager.runningAppProcesses ?: return null
        if (processes.isEmpty()) return null

        val myPid = Process.myPid()
        // The entry is matched by pid; if this process's pid is not listed, the result is null.
        return processes.firstOrNull { it.pid == myPid }?.processName
    }

    private fun initKoin() {
        startKoin {
            androidContext(this@Application)
            modules(
                listOf(
                    appModule,
                    networkModule,
                    repositoryModule,
                    viewModelModule,
                    interactorModule,
                    databaseModule,
                    bleModule,
                    preferencesModule,
                    utilsModule,
                    coreModule
                )
            )
        }
    }
}
