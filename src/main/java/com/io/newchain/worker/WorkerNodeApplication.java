/*
 * Starts the worker as a Spring Boot application with no web server, with scheduling enabled and
 * the custom banner printed to the console.
 */
package com.io.newchain.worker;

import com.io.newchain.NewChainBanner;

import java.util.concurrent.CountDownLatch;

import org.springframework.boot.Banner;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class WorkerNodeApplication {

  public static void main(String[] args) {
    SpringApplication app = new SpringApplication(WorkerNodeApplication.class);
    app.setBanner(new NewChainBanner());
    app.setBannerMode(Banner.Mode.CONSOLE);
    app.setWebApplicationType(WebApplicationType.NONE);
    app.run(args);
  }

  @Bean
  CommandLineRunner keepAliveRunner() {
    // With no web server to keep the JVM running, this blocks the startup thread forever on a
    // latch that is never counted down, so the scheduler thread can keep running mining windows.
    return args -> new CountDownLatch(1).await();
  }
}
