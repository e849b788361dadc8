package com.soldeza.totaltransit

import backend.Backend
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric, this app's host here, with the backend stand-in started before the app is created and
 * the app's one setting (totaltransit.server) pointing at it. The backend stays outside the sandbox,
 * so tests and the app see the same running server.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        System.setProperty("totaltransit.server", Backend.start())
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration {
        return InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("backend")
            .build()
    }
}
