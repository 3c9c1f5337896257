package com.tortevio.dysoncubeprojectaddon;

import java.io.File;
import java.nio.file.Files;

import standin.Server;

/** The mod started once per test run through the host's launcher, in a fresh run directory. */
public final class StartedMod {
    private static Server host;

    private StartedMod() {
    }

    public static synchronized Server get() {
        if (host == null) {
            try {
                File run = Files.createTempDirectory("dyson-run").toFile();
                host = Server.start(DysonCubeProject.class.getName(), run);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }
}
