package de.zalrarix.system

import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.CIOEngineConfig

/** The Ktor engine the program's HTTP clients use. */
fun getEngineFactory(): HttpClientEngineFactory<CIOEngineConfig> = CIO
