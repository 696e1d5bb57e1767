/*
 * Declares the Koin modules that build the app's objects. A single gives one shared instance, and
 * viewModel gives the view model scoped to its owner. Each get() resolves a constructor parameter
 * by its type, so each requested type needs exactly one declaration across the loaded modules. The
 * meters and analytics Room databases are built once, and their DAOs are taken from them.
 */
package di

import android.preference.PreferenceManager
import androidx.room.Room
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.polidea.rxandroidble2.RxBleClient
import analytics.AnalyticsRepository
import analytics.ScanRepository
import link.LinkViewModel
import main.MainViewModel
import meters.MeterRepository
import meters.MetersViewModel
import network.NetworkChecker
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import ru.belbevio.homecounters.database.analytics.AnalyticDB
import ru.belbevio.homecounters.database.meters.Database
import sending.SendRepository
import settings.SettingsViewModel
import state.SendStateTracker
import storage.StorageRepository

/**
 * File names of the two databases; renaming either makes Room open a new, empty file.
 */
const val METERS_DATABASE = "meters_database"
const val ANALYTICS_DATABASE = "analytics_database"

/**
 * One Boolean: whether Google Play services are available. It serves both isUpdateEnabled (Play
 * in-app update) and isGoogleQrEnabled (which QR screen opens).
 */
val appModule = module {
    // Checked once, on the first request for a Boolean, and kept for the process, so a later
    // change in Play services is not seen.
    single {
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(androidContext()) == ConnectionResult.SUCCESS
    }
    single { AppUpdateManagerFactory.create(androidContext()) }
}

val networkModule = module {
    single { NetworkChecker() }
}

val repositoryModule = module {
    // The three get() calls resolve to the meter DAO, the BLE client and the shared preferences by
    // type.
    single { MeterRepository(get(), get(), get()) }
    single { SendRepository(androidContext(), get(), get()) }
    single { StorageRepository(get()) }
    single { AnalyticsRepository(get()) }
    single { ScanRepository(get()) }
}

val viewModelModule = module {
    viewModel { MainViewModel(androidContext(), get(), get()) }
    viewModel { LinkViewModel(get(), get()) }
    viewModel { MetersViewModel(androidContext(), get(), get(), get(), get()) }
    viewModel { SettingsViewModel(androidContext(), get()) }
}

val interactorModule = module { }

val databaseModule = module {
    single {
        // The chain lets Room upgrade a stored database one version at a time; without a path to
        // the current version, Room fails when opening it.
        Room.databaseBuilder(androidContext(), Database::class.java, METERS_DATABASE)
            .addMigrations(
                Database.Migration1To2, Database.Migration2To3, Database.Migration3To4, Database.Migration4To5,
                Database.Migration5To6, Database.Migration6To7, Database.Migration7To8
            )
            .build()
    }
    single { Room.databaseBuilder(androidContext(), AnalyticDB::class.java, ANALYTICS_DATABASE).build() }
    // The DAOs are singles taken from the single databases, so every user shares one database
    // connection pool.
    single { get<Database>().meterDao() }
    single { get<AnalyticDB>().analyticDao() }
}

val bleModule = module {
    single { RxBleClient.create(androidContext()) }
}

val preferencesModule = module {
    single { PreferenceManager.getDefaultSharedPreferences(androidContext()) }
    single { SendStateTracker(get()) }
}

val utilsModule = module { }
