/*
 * Prints a fixed block of text art as the Spring Boot startup banner, with three blank lines above
 * and below it. The environment and source class passed in are ignored, so the output is the same
 * on every start. WorkerNodeApplication installs this banner and selects console mode, so it is
 * written to standard output rather than to the log.
 */
package com.io.newchain;

import java.io.PrintStream;

import org.springframework.boot.Banner;
import org.springframework.core.env.Environment;

public class NewChainBanner implements Banner {
  @Override
  public void printBanner(
      Environment environment, Class<?> sourceClass, PrintStream out) {
    out.println("                                           ");
    out.println("                                           ");
    out.println("                                           ");
    out.println(" =@@@@:     #@@+   *@@@@@@%.-@@@-     #@@@:");
    out.println(" =@@@@@=    #@@+.*@@@*--+@@@+:@@@+  .%@@%. ");
    out.println(" =@@=%@@*   #@@+=@@@.    .@@+ .%@@*.@@@+   ");
    out.println(" =@@+ *@@%  *@@+@@@+           .+@@@@@:    ");
    out.println(" =@@+  =@@@.*@@+@@@+      ..   .+@@@@@-.   ");
    out.println(" =@@*   :@@@#@@++@@@.     *@@=.@@@+.#@@#.  ");
    out.println(" =@@*    .@@@@@+.#@@@#=-=@@@%:@@@=   *@@@. ");
    out.println(" =@@#      %@@@+  .*@@@@@@@-=@@@:    .=@@@-");
    out.println("                                           ");
    out.println("                                           ");
    out.println("                                           ");

  }
}
