/*
 * Logs the second and later command-line arguments through a daily-rotated logger built from the
 * first argument's path. It then reads back and prints the texts of records timed from the first
 * write up to now, between two marker lines.
 */
import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.log.ITipLogger;
import com.e1c.base.log.TipLoggerBuilder;
import com.e1c.base.time.DateTime;
import com.e1c.base.time.IDateTime;

import java.nio.file.Paths;

/**
 * Writes each argument after the first into the log at the first, then prints the records read back.
 */
public class TipLoggerExample {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("usage: java -cp target/classes example/TipLoggerExample.java LOG_PATH TEXT...");
            return;
        }
        try (ITipLogger logger = TipLoggerBuilder.create(Paths.get(args[0]))) {
            IDateTime begin = logger.writeRecord(args[1]);
            for (int i = 2; i < args.length; i++) {
                logger.writeRecord(args[i]);
            }
            System.out.println("First record");
            // The end is included and begin is the first write's second, so every record written
            // in that same second is printed.
            try (CloseableEnumeration<ITipLogger.Record> enumeration = logger.readLazy(begin, DateTime.now())) {
                for (ITipLogger.Record record : enumeration) {
                    System.out.println(record.text);
                }
            }
            System.out.println("Last record");
        }
    }
}
