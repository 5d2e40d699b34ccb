package com.hs.alerts;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the alert server. The context's scheduler keeps the program running.
 */
public class AlertServer {

    public static void main(String[] args) {
        new ClassPathXmlApplicationContext("applicationContext.xml").registerShutdownHook();
    }
}
