package com.welsavik;

import org.junit.After;
import org.junit.runner.RunWith;

import standin.CloudServer;

/** Base of the app's tests: the stand-in cloud service runs for each test, and the app starts anew. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    protected CloudServer cloud;

    protected CloudServer startCloud() throws Exception {
        cloud = CloudServer.start();
        return cloud;
    }

    @After
    public void stopCloud() {
        if (cloud != null) cloud.stop();
    }
}
