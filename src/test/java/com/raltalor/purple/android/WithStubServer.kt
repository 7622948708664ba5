package com.raltalor.purple.android

import com.raltalor.purple.stub.StubServer
import org.junit.AfterClass
import org.junit.BeforeClass

/**
 * A test class of the started app: the stub backend starts before the class's first app is created
 * (Robolectric creates it before each test's @Before), so the app's start-up reaches it.
 */
abstract class WithStubServer {

    companion object {
        lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startStub() {
            stub = StubServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopStub() = stub.stop()
    }
}
