/*
 * Writes log entries off the caller's thread: log() wraps the tag, message, level and throwable's
 * stack trace in an ItemLog and queues it for a single Logger thread. That thread takes entries in
 * arrival order and, depending on Config.SAVE_LOGS and Config.SEND_LOGS, appends each to a file in
 * the logs directory and/or hands it to DBService. The thread is started on the first log call and
 * replaced whenever it is found not alive. ItemLog can also be rebuilt from a database cursor row.
 */
package com.galvavia.zeroone.services;

import android.database.Cursor;

import com.galvavia.zeroone.App;
import com.galvavia.zeroone.Config;
import com.galvavia.zeroone.utils.DateUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Сервис записи ошибок
 */
public class LoggerService {

    /**
     * Lock for the double-checked creation in get(); instance is volatile so threads that skip the
     * lock see a fully built object.
     */
    private static final Object INIT_LOCK = new Object();

    private Logger logger;

    private static volatile LoggerService instance;

    public static LoggerService get() {
        if (null == instance) {
            synchronized (INIT_LOCK) {
                if (null == instance) {
                    instance = new LoggerService();
                }
            }
        }
        return instance;
    }

    public synchronized void log(String tag, String message, String level, Throwable throwable) {
        // Starts a writer thread if none exists or the previous one has ended, for example after
        // an interrupt. Synchronized, so concurrent callers start only one.
        if (null == logger || !logger.isAlive()) {
            logger = new Logger();
            logger.start();
        }
        // This can block when the queue is full, and because log() is synchronized, other callers
        // wait behind it.
        logger.log(new ItemLog(tag,
                message,
                level,
                android.util.Log.getStackTraceString(throwable)));
    }

    /**
     * Обработчик логов
     * Использует очередь
     * Извлечение записи из очереди блокируется, пока запись не добавлена в очередь
     */
    static class Logger extends Thread {
        /**
         * Holds at most 1024 pending entries; once full, put blocks the caller until the thread
         * takes one.
         */
        private BlockingQueue<ItemLog> logItems = new ArrayBlockingQueue<>(1024);
        /**
         * Set once run() ends; afterwards this Logger drops new entries, and LoggerService.log
         * starts a fresh one because isAlive() is then false.
         */
        private boolean isStop = false;

        /**
         * Добавление записи в очередь
         *
         * @param item запись
         */
        public void log(ItemLog item) {
            if (isStop) return;
            try {
                logItems.put(item);
            } catch (final InterruptedException e) {
                // The entry is dropped and the interrupt flag is restored for the calling thread.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            try {
                // take() blocks while the queue is empty; the loop ends only when the thread is
                // interrupted.
                while (true) {
                    handleLog(logItems.take());
                }
            } catch (final InterruptedException e) {
            } finally {
                isStop = true;
            }
        }

        /**
         * Обработка записи
         *
         * @param item обрабатываемая запись
         */
        private void handleLog(ItemLog item) {
            // The two flags are independent, so an entry may go to the file, the database, both or
            // neither.
            if (Config.SAVE_LOGS) addToFile(item);
            if (Config.SEND_LOGS) addToDatabase(item);
        }

        /**
         * Запись в БД
         *
         * @param item запись
         */
        private void addToDatabase(ItemLog item) {
            DBService.get().addLog(item.getTag(),
                    item.getLevel(),
                    item.getMessage(),
                    item.getError());
        }

        /**
         * Запись в файл
         *
         * @param item запись
         */
        private void addToFile(ItemLog item) {
            // The file is opened per entry in append mode, so earlier entries stay and nothing is
            // held open between entries.
            BufferedWriter bw = null;
            FileWriter fw = null;
            try {
                // The name comes from DateUtils.getLogDate(), so entries written while it returns
                // the same string share one file.
                File file = new File(Config.getLogsDir(App.instance), DateUtils.getLogDate() + ".log");
                if (!file.exists())
                    file.createNewFile();

                fw = new FileWriter(file, true);
                bw = new BufferedWriter(fw);
                bw.write(item.toString());

            } catch (IOException e) {

                e.printStackTrace();

            } finally {

                // Each writer is closed in its own try, so a failing close on one is printed
                // without skipping the other.
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Запись в логе
     */
    public static class ItemLog {
        /**
         * Shared formatter for the header line of toString, pattern yyyy-MM-dd HH:mm:ss.SSS in the
         * default locale.
         */
        private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        private long mTime;
        private String mTag;
        private String mMessage;
        private String mLevel;
        private String mError;

        /**
         * Full constructor used by createObject; the four-argument form below stores time 0 for
         * new entries.
         */
        ItemLog(long time, String tag, String message, String level, String error) {
            this.mTime = time;
            this.mTag = tag;
            this.mMessage = message;
            this.mLevel = level;
            this.mError = error;
        }

        ItemLog(String tag, String message, String level, String error) {
            this(0, tag, message, level, error);
        }

        public long getTime() {
            return mTime;
        }

        public void setTime(long time) {
            this.mTime = time;
        }

        public String getTag() {
            return mTag;
        }

        public void setTag(String tag) {
            this.mTag = tag;
        }

        public String getMessage() {
            return mMessage;
        }

        public void setMessage(String message) {
            this.mMessage = message;
        }

        public String getLevel() {
            return mLevel;
        }

        public void setLevel(String level) {
            this.mLevel = level;
        }

        public String getError() {
            return mError;
        }

        public void setError(String error) {
            this.mError = error;
        }

        /**
         * Reads the cursor's current row by column name (time, tag, message, level, error); the
         * caller must position the cursor first.
         */
        public static ItemLog createObject(Cursor cursor) {
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            String tag = cursor.getString(cursor.getColumnIndex("tag"));
            String message = cursor.getString(cursor.getColumnIndex("message"));
            String level = cursor.getString(cursor.getColumnIndex("level"));
            String error = cursor.getString(cursor.getColumnIndex("error"));
            return new ItemLog(time, tag, message, level, error);
        }

        @Override
        public String toString() {
            // The header is the current time at formatting, not mTime; then tag, level, message
            // and error each on its own line, with a blank line ending the entry.
            return String.format("%s:\n%s\n%s\n%s\n%s\n\n", sdf.format(new Date()), mTag, mLevel, mMessage, mError);
        }
    }
}
