package com.e1c.base.log;

import com.e1c.base.time.DateTime;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Creates the daily-rotated file logger.
 */
public final class TipLoggerBuilder {

    private TipLoggerBuilder() {
    }

    /**
     * Returns a logger writing into the path's folder (created when missing), one file a day named
     * after the path: «logs/log.txt» gives «logs/log-yyMMdd.txt».
     */
    public static ITipLogger create(Path path) {
        // toAbsolutePath gives a bare name like «log.txt» a parent folder instead of null.
        Path folder = path.toAbsolutePath().getParent();
        String name = path.getFileName().toString();
        // The last dot splits the name: «a.b.txt» gives prefix «a.b-» and suffix «.txt»; with no
        // dot the suffix is empty.
        int dot = name.lastIndexOf('.');
        try {
            Files.createDirectories(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new TipLogger(folder,
                new DailyFileRotationPolicy((dot < 0 ? name : name.substring(0, dot)) + "-",
                        dot < 0 ? "" : name.substring(dot)),
                DateTime::now);
    }
}
