package ru.belbevio.homecounters

import androidx.room.RoomDatabase
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.junit.After
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import ru.belbevio.homecounters.database.meters.Database
import run.AppHost

/** Each test gets the Application Robolectric starts from the manifest; what it started ends after. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    private var server: Process? = null

    @After
    fun tearDown() {
        // The server process of each test ends with the test.
        server?.destroy()
        AppHost.reset()
    }

    /**
     * Inline and reified so the type argument reaches Koin at run time.
     */
    inline fun <reified T : Any> koin(): T = KoinJavaComponent.get(T::class.java)

    /** Room refuses the main thread, which is the test's. */
    fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /** The first column of each row that [sql] selects. */
    fun query(database: RoomDatabase, sql: String, vararg args: Any): List<String> = offMain {
        // args are bound to the ? placeholders. Only column 0 is read, as text.
        database.query(sql, args).use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
    }

    fun packets() = query(koin<Database>(), "SELECT packageData FROM Meter ORDER BY timestamp")

    /**
     * Binding port 0 lets the system pick a free port. The socket is closed so the server can bind
     * it.
     */
    fun freePort() = ServerSocket(0).use { it.localPort }

    /** Starts the meters server stand-in (stubs/meters-server) and returns its address. */
    fun startServer(): String {
        val port = freePort()
        val process = ProcessBuilder("python3", File("stubs/meters-server/server.py").absolutePath, "$port")
            .redirectErrorStream(true).start()
        server = process
        // Waits for the server's first output line before handing out the address.
        process.inputStream.bufferedReader().readLine()
        return "http://localhost:$port"
    }

    fun received(address: String): JSONArray = JSONArray(URL(address).readText())
}
