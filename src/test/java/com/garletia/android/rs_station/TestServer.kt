package com.garletia.android.rs_station

import java.io.File
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-in server (stubs/server.py) once for the test JVM, on the port that
 * rs_station.domain names, with a news file of its own that tests may rewrite.
 */
object TestServer {
    private val port = System.getProperty("rs_station.domain")!!.substringAfterLast(':').toInt()
    val news: File = File.createTempFile("news", ".json").apply { deleteOnExit() }
    private var process: Process? = null

    fun start() {
        if (process?.isAlive == true) return
        File("stubs/data/news.json").copyTo(news, true)
        process = ProcessBuilder("python3", "stubs/server.py", "--port", "$port", "--news", news.path)
                .redirectErrorStream(true).redirectOutput(File("target/server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            try {
                Socket("127.0.0.1", port).close()
                return
            } catch (e: Exception) {
                Thread.sleep(100)
            }
        }
        error("stand-in server did not start")
    }

    fun stop() {
        process?.destroy()
        process?.waitFor(5, TimeUnit.SECONDS)
        process = null
    }
}
