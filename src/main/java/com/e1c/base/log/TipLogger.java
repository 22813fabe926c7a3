/*
 * Appends timestamped records to policy-named files and reads them back by time range.
 * writeRecord, append and flush share one lock with readers, which flush the buffered writer and
 * read each line under that lock. The grouped writeRecords hands line groups to a second thread
 * through a bounded queue. RecordReader walks the files that listRequiredFiles finds and keeps the
 * parsed records between begin and end.
 */
package com.e1c.base.log;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.LineList;
import com.e1c.base.time.DateTime;
import com.e1c.base.time.Duration;
import com.e1c.base.time.IDateTime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;

/**
 * Writes each record as one UTF-8 line «XXXXXXyyMMddHHmmss text», its running number and local
 * time, into the file that the rotation policy names for that time.
 */
public class TipLogger implements ITipLogger {

    /**
     * The 12-character time in each line's prefix; the reader parses the 12 characters before the
     * first space with this same pattern.
     */
    private static final DateTimeFormatter PREFIX_TIME = DateTimeFormatter.ofPattern("yyMMddHHmmss");

    private final Path folder;
    private final IFileRotationPolicy policy;
    private final IDateTimeProvider clock;
    /**
     * The open file and the time of its first record; both are null until the first write and
     * again after closeFile.
     */
    private Writer writer;
    private IDateTime fileTime;
    /**
     * Counts only this instance's records, starting from 0 so the first line gets 000001; a new
     * logger appending to the same day's file restarts at 000001.
     */
    private long recordNumber;
    private volatile IDateTime lastRecordTime;
    /**
     * Epoch milliseconds of the last successful flush; 0 until then.
     */
    private volatile long lastFlushTime;

    /**
     * Writes into the folder, with the files that the policy names, at the times the clock gives.
     */
    public TipLogger(Path folder, IFileRotationPolicy policy, IDateTimeProvider clock) {
        this.folder = folder;
        this.policy = policy;
        this.clock = clock;
    }

    @Override
    public synchronized IDateTime writeRecord(String text) {
        IDateTime time = clock.currentTime();
        try {
            // The old file is closed before the new one opens, in create-and-append mode, so a
            // day's file written earlier is extended rather than replaced.
            if (policy.shouldToChangeFile(fileTime, time)) {
                closeFile();
                writer = Files.newBufferedWriter(folder.resolve(policy.makeFileName(time)),
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                fileTime = time;
            }
            // Neither the padded number nor the time holds a space, so the first space ends the
            // prefix and the text may keep spaces of its own. Record 7 at 23:59:58 gives
            // «000007yyMMdd235958 text».
            writer.write(String.format("%06d%s %s%n", ++recordNumber, PREFIX_TIME.format(time.toLocalDateTime()), text));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        lastRecordTime = time;
        return time;
    }

    @Override
    public WriteResult writeRecords(Iterable<String> lines) {
        WriteResult result = new WriteResult();
        result.throttleWaitTime = Duration.ofMillis(0);
        return append(result, lines);
    }

    @Override
    public WriteResult writeRecords(Enumeration<String> lines) {
        // The lambda is an Iterable whose iterator() wraps this same enumeration, so it can be
        // walked only once, as append does.
        return writeRecords(lines::asIterator);
    }

    @Override
    public WriteResult writeRecords(Enumeration<String> lines, int largeMessageGroupSize) {
        // At most four groups wait in the queue; a further put blocks, and the summed blocked time
        // is reported as throttleWaitTime.
        BlockingQueue<List<String>> queue = new ArrayBlockingQueue<>(4);
        // Writing an empty list only builds a result with zero wait and no records, which the
        // writer thread then fills.
        WriteResult result = writeRecords(List.of());
        RuntimeException[] failure = new RuntimeException[1];
        Thread writerThread = new Thread(() -> {
            try {
                // An empty list is the end marker; real groups are never empty, since a line is
                // added before each size check. After a failure the thread still takes groups, so
                // put never blocks forever.
                for (List<String> group; !(group = queue.take()).isEmpty(); ) {
                    try {
                        if (failure[0] == null) {
                            append(result, group);
                        }
                    } catch (RuntimeException e) {
                        failure[0] = e;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        writerThread.start();
        long blockedNanos = 0;
        try {
            try {
                List<String> group = new ArrayList<>();
                while (lines.hasMoreElements()) {
                    group.add(lines.nextElement());
                    // A group closes at the size limit or at the last line. 1000 lines in groups
                    // of 7 make 142 full groups and one of 6.
                    if (group.size() >= largeMessageGroupSize || !lines.hasMoreElements()) {
                        long start = System.nanoTime();
                        queue.put(group);
                        blockedNanos += System.nanoTime() - start;
                        group = new ArrayList<>();
                    }
                }
            } finally {
                // The end marker is sent even when the enumeration throws. join waits for the
                // writer thread and makes its changes to result and failure visible here.
                queue.put(List.of());
                writerThread.join();
            }
        } catch (InterruptedException e) {
            writerThread.interrupt();
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        result.throttleWaitTime = Duration.ofMillis(blockedNanos / 1_000_000);
        return result;
    }

    /**
     * Holding the lock for the whole loop keeps a group's lines consecutive, with no other
     * thread's records between them; startTime is the first record's time and endTime the last's.
     */
    private synchronized WriteResult append(WriteResult result, Iterable<String> lines) {
        for (String line : lines) {
            result.endTime = writeRecord(line);
            if (result.startTime == null) {
                result.startTime = result.endTime;
            }
            result.countRecords++;
        }
        return result;
    }

    @Override
    public CloseableEnumeration<Record> readLazy(IDateTime begin, IDateTime end) {
        // endLimit 1 includes records in end's second; forEach passes 0 and leaves them out.
        return new RecordReader(begin, end, 1);
    }

    @Override
    public Enumeration<LogFilesAtPoint> listRequiredFiles(IDateTime begin, IDateTime end) {
        List<LogFilesAtPoint> files = new ArrayList<>();
        for (NameAndTime name : Collections.list(policy.fileNamesInRange(begin, end))) {
            Path path = folder.resolve(name.name);
            if (Files.exists(path)) {
                LogFilesAtPoint file = new LogFilesAtPoint();
                file.timePoint = name.time;
                file.filePaths = new String[] {path.toString()};
                files.add(file);
            }
        }
        return Collections.enumeration(files);
    }

    @Override
    public ILineList<Record> readToList(IDateTime begin, IDateTime end) {
        return readToList(begin, end, Integer.MAX_VALUE);
    }

    @Override
    public void forEach(IDateTime begin, IDateTime end, int neededLineCount, Consumer<Record> action) {
        // try-with-resources closes the open file even when the count stops the loop early or the
        // action throws.
        try (RecordReader records = new RecordReader(begin, end, 0)) {
            for (int count = 0; count < neededLineCount && records.hasMoreElements(); count++) {
                action.accept(records.nextElement());
            }
        }
    }

    @Override
    public ILineList<Record> readToList(IDateTime begin, IDateTime end, int neededLineCount) {
        LineList<Record> list = new LineList<>();
        forEach(begin, end, neededLineCount, list::add);
        return list;
    }

    @Override
    public IDateTime lastRecordDateTime() {
        return lastRecordTime;
    }

    @Override
    public long countRecordsSince(IDateTime dateTime) {
        long count = 0;
        try (CloseableEnumeration<Record> records = readLazy(dateTime, clock.currentTime())) {
            for (Record ignored : records) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean hasRecordsSince(IDateTime since) {
        try (CloseableEnumeration<Record> records = readLazy(since, clock.currentTime())) {
            return records.hasMoreElements();
        }
    }

    @Override
    public synchronized boolean flush() {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {
            return false;
        }
        lastFlushTime = System.currentTimeMillis();
        return true;
    }

    @Override
    public long lastFlushTime() {
        return lastFlushTime;
    }

    @Override
    public synchronized void close() {
        flush();
        try {
            closeFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void closeFile() throws IOException {
        if (writer != null) {
            writer.close();
            writer = null;
            // Clearing fileTime makes the daily policy report a change, so a write after close()
            // reopens the day's file.
            fileTime = null;
        }
    }

    /**
     * Reads the records from begin to end, the end included when endLimit is 1, opening the files
     * one at a time; it reads after a flush under the logger's lock, so it never meets half a line.
     */
    private class RecordReader implements CloseableEnumeration<Record> {

        private final IDateTime begin;
        private final IDateTime end;
        private final int endLimit;
        /**
         * File paths fixed when the reader is built, oldest day first; a later day's file created
         * afterwards is not read.
         */
        private final Iterator<String> paths;
        private BufferedReader reader;
        private Record next;

        RecordReader(IDateTime begin, IDateTime end, int endLimit) {
            this.begin = begin;
            this.end = end;
            this.endLimit = endLimit;
            paths = Collections.list(listRequiredFiles(begin, end)).stream()
                    .flatMap(point -> Arrays.stream(point.filePaths)).iterator();
        }

        @Override
        public boolean hasMoreElements() {
            try {
                // Loops until an in-range record is found, skipping other lines and moving on at
                // each end of file. A call with next already set returns true without reading.
                while (next == null) {
                    String line = null;
                    // Under the logger's lock writeRecord cannot be midway through a line, so
                    // readLine never returns half a line at the end of the file.
                    synchronized (TipLogger.this) {
                        if (reader != null) {
                            flush();
                            line = reader.readLine();
                        }
                    }
                    if (line == null) {
                        // Sets reader to null, so once the paths run out every later call returns
                        // false again.
                        close();
                        if (!paths.hasNext()) {
                            return false;
                        }
                        reader = Files.newBufferedReader(Paths.get(paths.next()), StandardCharsets.UTF_8);
                    } else {
                        int space = line.indexOf(' ');
                        Record record = new Record();
                        // The 12 characters just before the first space are the time, whatever
                        // width the record number has.
                        record.time = DateTime.of(LocalDateTime.parse(line.substring(space - 12, space), PREFIX_TIME));
                        record.text = line.substring(space + 1);
                        // With endLimit 1 the test is time <= end; with 0 it is time < end.
                        if (record.time.compareTo(begin) >= 0 && record.time.compareTo(end) < endLimit) {
                            next = record;
                        }
                    }
                }
                return true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public Record nextElement() {
            if (!hasMoreElements()) {
                throw new NoSuchElementException();
            }
            Record record = next;
            next = null;
            return record;
        }

        @Override
        public void close() {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            reader = null;
        }
    }
}
