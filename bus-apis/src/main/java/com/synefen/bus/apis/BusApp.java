package com.synefen.bus.apis;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 启动类
 *
 */
@SpringBootApplication
public class BusApp {
    public static void main(String[] args) {
        // Startup failures are only printed here; main then returns without rethrowing.
        try {
            SpringApplication.run(BusApp.class, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
