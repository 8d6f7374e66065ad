package com.pelrilia.mbsaen.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Host example: runs the game under Robolectric with the commands of the file named by
 * -Dhost.commands, one a line, printing what happened after each. Start it with
 * {@code mvn test -Dtest=UnityHost -Dhost.commands=examples/login-by-email.txt}.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UnityHost {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        System.out.println("> started: " + host.screen().split("\n")[0]);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.commands")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String said = host.run(line);
            if (!said.isEmpty()) System.out.println(said.stripTrailing());
        }
        host.server.stop();
    }
}
