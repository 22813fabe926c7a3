/*
 * Tests the logger in a temporary folder with a clock that returns the mutable field now. Each
 * test decides which second, and which day, every record falls in, and it advances now by whole
 * seconds to separate records for range reads.
 */
package com.e1c.base.log;

import com.e1c.base.time.DateTime;
import com.e1c.base.time.IDateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TipLoggerTest {

    @TempDir
    Path dir;

    /**
     * Two seconds before midnight at a year's end, so adding three seconds moves records into the
     * next day's file.
     */
    private LocalDateTime now = LocalDateTime.of(2026, 12, 31, 23, 59, 58);

    private TipLogger logger(Path folder) {
        return new TipLogger(folder, new DailyFileRotationPolicy("log-", ".txt"), () -> DateTime.of(now));
    }

    private static List<String> texts(Iterable<ITipLogger.Record> records) {
        List<String> texts = new ArrayList<>();
        records.forEach(record -> texts.add(record.text));
        return texts;
    }

    @Test
    void builderWritesPrefixedLinesAndAppendsToTheDaysFile() throws Exception {
        Path path = dir.resolve("logs/log.txt");
        IDateTime first;
        try (ITipLogger logger = TipLoggerBuilder.create(path)) {
            first = logger.writeRecord("Hello, world!");
            assertTrue(logger.flush() && logger.lastFlushTime() > 0);
        }
        // The builder uses the real clock, so the name comes from the record's own time.
        Path file = dir.resolve("logs/log-" + DateTimeFormatter.ofPattern("yyMMdd").format(first.toLocalDateTime()) + ".txt");
        // Six-digit number 000001, twelve digits of time, a space, the text and one line break.
        assertTrue(Files.readString(file).matches("000001\\d{12} Hello, world!\\R"));
        try (ITipLogger logger = TipLoggerBuilder.create(path)) {
            logger.writeRecord("again");
        }
        // The new logger's count starts over, so this second line also begins 000001; only the
        // line count is checked.
        assertEquals(2, Files.readAllLines(file).size());
    }

    @Test
    void writeRecordsReportsTheBatch() {
        try (TipLogger logger = logger(dir)) {
            ITipLogger.WriteResult result = logger.writeRecords(List.of("a", "b"));
            assertEquals(2, result.countRecords);
            assertEquals(0, result.throttleWaitTime.toMillis());
            // Moves c into a later second, so a range starting at c's time leaves out a and b.
            now = now.plusSeconds(1);
            result = logger.writeRecords(Collections.enumeration(List.of("c")));
            assertEquals(DateTime.of(now), result.startTime);
            assertEquals(List.of("c"), texts(logger.readLazy(result.startTime, result.endTime)));
        }
    }

    @Test
    @Timeout(10)
    void groupedWriteRecordsWritesEveryLineInOrderAndPassesOnAFailure() {
        List<String> lines = IntStream.range(0, 1000).mapToObj(Integer::toString).collect(Collectors.toList());
        try (TipLogger logger = logger(dir)) {
            // The 1000 lines pass through the queue as 143 groups, and all share one second, so
            // the inclusive range returns every one in order.
            ITipLogger.WriteResult result = logger.writeRecords(Collections.enumeration(lines), 7);
            assertEquals(1000, result.countRecords);
            assertEquals(lines, texts(logger.readLazy(result.startTime, result.endTime)));
        }
        // The folder does not exist, so opening the file fails on the writer thread and the caller
        // gets that exception; the timeout fails the test if the call never returns.
        TipLogger broken = logger(dir.resolve("missing"));
        assertThrows(UncheckedIOException.class, () -> broken.writeRecords(Collections.enumeration(lines), 1));
    }

    @Test
    void readingWhileAnotherThreadWritesMeetsOnlyWholeLines() throws Exception {
        try (TipLogger logger = logger(dir)) {
            IDateTime begin = logger.writeRecord("first");
            Thread writer = new Thread(() -> IntStream.range(0, 50000).forEach(i -> logger.writeRecord("x".repeat(50))));
            writer.start();
            // Each count reads every line so far while the writer appends; a partial line cut
            // before its space would make parsing throw.
            while (writer.isAlive()) {
                logger.countRecordsSince(begin);
            }
            // The first record plus the writer's 50000, all in one second.
            assertEquals(50001, logger.countRecordsSince(begin));
        }
    }

    @Test
    void rotationAtMidnightGivesTwoFilesReadOldestFirst() {
        try (TipLogger logger = logger(dir)) {
            IDateTime begin = logger.writeRecord("old year");
            now = now.plusSeconds(3);
            IDateTime end = logger.writeRecord("new year");
            List<String> files = new ArrayList<>();
            for (ITipLogger.LogFilesAtPoint point : Collections.list(logger.listRequiredFiles(begin, end))) {
                files.add(point.timePoint + " " + Path.of(point.filePaths[0]).getFileName());
            }
            // Each point is midnight of its day, printed without seconds because they are zero.
            assertEquals(List.of("2026-12-31T00:00 log-261231.txt", "2027-01-01T00:00 log-270101.txt"), files);
            assertEquals(List.of("old year", "new year"), texts(logger.readLazy(begin, end)));
        }
    }

    @Test
    void readsTheRangeWithItsEndAndStopsAtNeededLineCount() {
        try (TipLogger logger = logger(dir)) {
            IDateTime begin = logger.writeRecord(" with  spaces ");
            logger.writeRecord("second");
            now = now.plusSeconds(1);
            IDateTime end = logger.writeRecord("at end");
            // Splitting at the first space only keeps the text's leading, doubled and trailing
            // spaces.
            assertEquals(List.of(" with  spaces ", "second", "at end"), texts(logger.readLazy(begin, end)));
            assertEquals(begin, logger.readToList(begin, end).get(0).time);
            // readToList leaves out records in end's second, so «at end» is missing, unlike
            // readLazy above.
            assertEquals(List.of(" with  spaces ", "second"), texts(logger.readToList(begin, end)));
            assertEquals(List.of(" with  spaces "), texts(logger.readToList(begin, end, 1)));
        }
    }

    @Test
    void lastRecordAndRecordsSince() {
        try (TipLogger logger = logger(dir)) {
            assertNull(logger.lastRecordDateTime());
            logger.writeRecord("before");
            now = now.plusSeconds(1);
            IDateTime since = logger.writeRecord("since");
            logger.writeRecord("after");
            assertEquals(since, logger.lastRecordDateTime());
            // «since» and «after» share a second; «before» is one second earlier and left out.
            assertEquals(2, logger.countRecordsSince(since));
            assertTrue(logger.hasRecordsSince(since));
            // now is 23:59:59, so this begin is the next midnight, past the end; fileNamesInRange
            // lists no day, and no file is read.
            assertFalse(logger.hasRecordsSince(DateTime.of(now.plusSeconds(1))));
        }
    }
}
