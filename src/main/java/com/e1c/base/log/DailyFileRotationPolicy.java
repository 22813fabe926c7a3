/*
 * Rotation policy that keeps one file per local calendar day. A record needs a new file when no
 * file is open or its day differs from the open file's. A time range maps to the file of each day
 * it touches, stepping from midnight to midnight.
 */
package com.e1c.base.log;

import com.e1c.base.time.DateTime;
import com.e1c.base.time.IDateTime;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Starts a new file each local day, named prefix + yyMMdd + suffix.
 */
public class DailyFileRotationPolicy implements ITipLogger.IFileRotationPolicy {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyMMdd");

    private final String prefix;
    private final String suffix;

    /**
     * @param prefix start of every file name, such as «log-»
     * @param suffix end of every file name, such as «.txt»
     */
    public DailyFileRotationPolicy(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public String makeFileName(IDateTime dateTime) {
        return prefix + DAY.format(dateTime.toLocalDateTime()) + suffix;
    }

    @Override
    public String filePrefix() {
        return prefix;
    }

    @Override
    public String fileSuffix() {
        return suffix;
    }

    @Override
    public boolean shouldToChangeFile(IDateTime fileCreationDateTime, IDateTime recordDateTime) {
        // A null creation time means no file is open, so the first write opens one. Otherwise only
        // the days are compared, so 23:59:59 and 00:00:00 of the next day differ.
        return fileCreationDateTime == null
                || !beginOfPeriod(fileCreationDateTime).equals(beginOfPeriod(recordDateTime));
    }

    @Override
    public IDateTime beginOfPeriod(IDateTime recordDateTime) {
        return DateTime.of(recordDateTime.toLocalDateTime().toLocalDate().atStartOfDay());
    }

    @Override
    public Enumeration<ITipLogger.NameAndTime> fileNamesInRange(IDateTime from, IDateTime to) {
        List<ITipLogger.NameAndTime> names = new ArrayList<>();
        // Starting at midnight of from's day keeps that day's file even when from is late in it.
        // From 23:59:58 to 00:00:01 the next day gives two names, because the third midnight is
        // already past to.
        for (IDateTime day = beginOfPeriod(from); day.compareTo(to) <= 0; day = nextRotatedFileTime(day)) {
            ITipLogger.NameAndTime name = new ITipLogger.NameAndTime();
            name.name = makeFileName(day);
            name.time = day;
            names.add(name);
        }
        return Collections.enumeration(names);
    }

    @Override
    public IDateTime nextRotatedFileTime(IDateTime fileCreationDateTime) {
        return DateTime.of(beginOfPeriod(fileCreationDateTime).toLocalDateTime().plusDays(1));
    }
}
