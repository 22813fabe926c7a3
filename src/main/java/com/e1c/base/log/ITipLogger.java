package com.e1c.base.log;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.collection.ILineList;
import com.e1c.base.io.IFlushSupported;
import com.e1c.base.time.Duration;
import com.e1c.base.time.IDateTime;
import com.e1c.meta.Dto;
import com.e1c.meta.ReturnNull;

import java.io.Closeable;
import java.util.Enumeration;
import java.util.function.Consumer;

/**
 * Провайдер для записи текстовых сообщения в формате KOVVUR.
 * Каждое сообщение имеет префикс с момента времени,
 * для которого сообщение записывается (по локальному времени).
 * Время в префиксе имеет формат XXXXXXYYMMDDHHnnss.
 * XXXXXX — счетчик времени, здесь это просто "ID" строки.
 * YY — год, H — час, n — минуты. См. код.
 * <p>
 * Создать объект можно, вызвав TipLoggerBuilder::create
 * <code>
 * <pre>
 * ...
 * Path path = Paths.get("./logs/log.txt");
 * try (ITipLogger logger = TipLoggerBuilder.create(path)) {
 *     logger.writeRecord("Hello, world!");
 * }
 * ...
 * </pre>
 * </code>
 *
 * <pre>
 * Этот объект может работать в многопоточной среде.
 * Но запись и чтение могут происходить одновременно.
 * Это безопасно, но нет гарантии, что данные, которые записаны и прочитаны в разных потоках, прочитаны в верной последовательности.
 *
 * Пример использования одним потоком:
 * for (String messageText : myLargeText) logger.writeRecord(messageText);
 * System.out.println("First record");
 * try (CloseableEnumeration&lt;Record&gt; enumeration = logger.readLazy(begin, end)){
 *     for (Record record : enumeration){
 *         System.out.println(record.text);
 *     }
 * }
 * System.out.println("Last record");
 *
 * Выводится результат:
 * <code>
 *     First record
 *     Hello, world!
 *     Once more record from logger
 *     Once more record from logger
 *     Last record
 * </code>
 * что правильно и ожидаемо.
 *
 * Однако это непредсказуемо с тем же кодом запущенным в нескольких потоках одновременно (но безопасно).
 *
 * Пример:
 * for (String messageText : myLargeText) logger.writeRecord(messageText);
 * System.out.println("First record");
 * try (CloseableEnumeration&lt;Record&gt; enumeration = logger.readLazy(begin, end)){
 *     for (Record record : enumeration){
 *         System.out.println(record.text);
 *     }
 * }
 * System.out.println("Last record");
 *
 * Результат выполнения в одном из вариантов:
 * <code>
 *    First record
 *    Hello, world!
 *    Once more record from logger
 *    ...
 * </code>
 *
 * Рекомендация. Каждый поток использует свой объект.
 * </pre>
 */
public interface ITipLogger extends IFlushSupported, Closeable {

    /**
     * Записывает текст в лог.
     *
     * @param text однострочный текст записи
     */
    IDateTime writeRecord(String text);

    /**
     * Записывает многострочный текст в лог.
     *
     * @param lines текст записи (каждая строка отдельно)
     */
    WriteResult writeRecords(Iterable<String> lines);

    /**
     * Записывает многострочный текст в лог.
     *
     * @param lines текст записи (каждая строка отдельно)
     */
    WriteResult writeRecords(Enumeration<String> lines);

    /**
     * Записывает большое количество сообщений в лог.
     * Блокирует вызывающий поток
     * для проверки входящей очереди работающий поток записи.
     * При этом сама запись в журнал производится в другом потоке.
     *
     * @param lines                 текст записи (каждая строка отдельно)
     * @param largeMessageGroupSize размер пачке записи описанный в кол-ве строк, исключаем пики очереди блокировки
     */
    WriteResult writeRecords(Enumeration<String> lines, int largeMessageGroupSize);

    /**
     * Лениво читает диапазон сообщений из ного журнала,
     * Строки сообщений берутся без изменений,
     * а дата берется из префикса.
     * Все сообщения записанные ранее этого времени не
     * попадают в результат.
     *
     * @param begin момент времени начала
     * @param end   момент времени окончания
     * @return перечислитель записей, оканчивающийся time &lt;= end, начиная с time &gt;= begin.
     */
    CloseableEnumeration<Record> readLazy(IDateTime begin, IDateTime end);

    /**
     * Возвращает списка файлов, которые следует прочитать,
     * если захотим читать [begin, end).
     * Файлы даны в порядке наименьшего END - перечислитель возвращает файлы в порядке их старости!
     */
    Enumeration<LogFilesAtPoint> listRequiredFiles(IDateTime begin, IDateTime end);

    /**
     * Запускает чтение всех записей названные в файлах list для дат [begin, end)
     * построчно и формируя драг. список.
     * Список может вырасти осознанно,
     * может лучше использовать readToList(IDateTime begin, IDateTime end, int neededLineCount)
     */
    ILineList<Record> readToList(IDateTime begin, IDateTime end);

    /**
     * Читает построчно данные из файлов для дат [begin, end).
     * Метод прекращает чтение при достижении neededLineCount.
     */
    void forEach(IDateTime begin, IDateTime end, int neededLineCount, Consumer<Record> action);

    /**
     * Читает построчно данные из файлов для дат [begin, end).
     * Метод прекращает чтение при достижении neededLineCount.
     */
    ILineList<Record> readToList(IDateTime begin, IDateTime end, int neededLineCount);

    /**
     * Время записи последнего сообщения.
     */
    @ReturnNull
    IDateTime lastRecordDateTime();

    /**
     * Кол-во записей, начиная с time(включительно)
     * до настоящего моммента.
     *
     * @param dateTime момент времени начала
     */
    long countRecordsSince(IDateTime dateTime);

    /**
     * Unlike countRecordsSince, this only needs to find one record, so it can answer without
     * counting the whole range.
     */
    boolean hasRecordsSince(IDateTime since);

    /**
     * Overridden without a throws clause, so closing the logger never forces callers to handle
     * IOException, unlike Closeable.
     */
    @Override
    void close();

    /////////////////////////////////////// policies /////////////////////////////////////////////////////

    /**
     * Время, определенное политикой
     */
    interface IDateTimeProvider {

        /**
         * Возвращает текущее время, частью в соответствии со своими правилами.
         *
         * @return текущее время
         */
        IDateTime currentTime();
    }

    /**
     * Отвечает за создание нового имени файла логов в зависимости от времени,
     * созданное имя должно уникально соответствовать dateTime.
     * Должно учитывать локальное время с локальной time zone.
     *
     * Вариант гарантии уникальности:
     *     5.tiplog-010122-41.txt
     * где
     *     41 — счетчик файла для данного интервала текущего state файла.
     *     010122 — дата/время в соответствии с форматом даты «yyMMdd».
     *     5 — состояние файла, используется в префиксе
     *      tiplog — префикс
     *      10122 — постфикс имени файла
     */
    interface IFileRotationPolicy {

        /**
         * Создает имя файла учитывающее все параметры.
         *
         * @param dateTime локальное время для которого осуществляется запись данных
         * @return имя файла, новый или старый
         */
        String makeFileName(IDateTime dateTime);

        /**
         * Префикс у имени файла, например: «tiplog-».
         * Префикс — всегда одинаков.
         */
        String filePrefix();

        /**
         * Постфикс имени файла, например: «.txt».
         * Отвечает только за формат файла.
         */
        String fileSuffix();

        /**
         * Нужно ли изменить имя файла.
         *
         * @param fileCreationDateTime время создания текущего файла
         * @param recordDateTime       время записи логов
         * @return требование изменить имя файла
         */
        boolean shouldToChangeFile(IDateTime fileCreationDateTime, IDateTime recordDateTime);

        /**
         * Возвращает начало интервала даты,
         * созданное для начала интервала имени файла.
         *
         * @return начало интервала
         */
        IDateTime beginOfPeriod(IDateTime recordDateTime);

        /**
         * Полагаем, что файл имеет уникальное имя на основе интервала, и
         * Возвращает названное имя с указанием значений «from» и «to».
         * Эти два значения должны быть двоично равно «интервалу» названному в указанной стратегии извлеченной из recordDateTime
         */
        Enumeration<NameAndTime> fileNamesInRange(IDateTime from, IDateTime to);

        /**
         * Последующие дата со стратегией.
         * Требуется в fileNamesInRange.
         */
        IDateTime nextRotatedFileTime(IDateTime fileCreationDateTime);
    }

    /**
     * Plain data carrier; the time comes from the line prefix and the text is the line as written.
     */
    @Dto
    class Record {
        /**
         * The moment parsed from the record prefix, in local time as the logger writes it.
         */
        public IDateTime time;
        public String text;

        /**
         * Returns only the message text, so printing a record shows the line without its time
         * prefix.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * One group of files that must be read for a point in time, as listed by listRequiredFiles
     * oldest first.
     */
    @Dto
    class LogFilesAtPoint {
        public IDateTime timePoint;
        /**
         * Holds paths rather than opened files; the reader opens and closes them.
         */
        public String[] filePaths;
    }

    /**
     * Pairs a rotated file name with the period start it was made for, as produced by
     * fileNamesInRange.
     */
    @Dto
    class NameAndTime {
        /**
         * Built by the rotation policy from the same period start, so name and time must stay
         * consistent.
         */
        public String name;
        public IDateTime time;
    }

    /**
     * Summary of one batch write, returned by the writeRecords overloads.
     */
    @Dto
    class WriteResult {
        /**
         * Times of the first and last record in the batch, usable as a range for reading it back.
         */
        public IDateTime startTime;
        public IDateTime endTime;
        /**
         * Number of records actually written; a long so very large batches cannot overflow it.
         */
        public long countRecords;
        /**
         * Time the writing thread spent waiting for the queue, as with the grouped writeRecords
         * overload; the time a batch spent blocked.
         */
        public Duration throttleWaitTime;
    }
}
