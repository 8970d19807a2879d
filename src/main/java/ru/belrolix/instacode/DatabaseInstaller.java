/*
 * Installs a file by copying a source stream into a sibling ".installing" file, reporting progress
 * after each chunk, checking the byte count, syncing, validating and then renaming it onto the
 * target. A target that already exists is returned after at most a size check, without validation.
 * Both methods are synchronized on the class, so installs within one process run one at a time.
 */
package ru.belrolix.instacode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class DatabaseInstaller {
    interface Source { InputStream open() throws IOException; }
    interface Progress { void copied(long copied, long total); }
    interface Validator { void validate(File file) throws IOException; }

    static synchronized File install(File target, Source source) throws IOException {
        // A size of -1 turns off both size checks, and progress and validation do nothing.
        return install(target, source, -1L, (copied, total) -> {}, file -> {});
    }

    static synchronized File install(File target, Source source, long expectedSize,
                                     Progress progress, Validator validator)
            throws IOException {
        if (target.isFile()) {
            if (expectedSize >= 0 && target.length() != expectedSize)
                throw new IOException(UiTranslations.t("Неверный размер локальной базы"));
            return target;
        }
        // The temporary file sits in the target's directory so renameTo only moves it in place.
        File temp = new File(target.getParentFile(), target.getName() + ".installing");
        // ready turns true only after the rename, so any exception, including one from the
        // validator, leaves it false.
        boolean ready = false;
        try {
            try (InputStream input = source.open();
                 FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[1024 * 1024];
                long copied = 0;
                int read;
                progress.copied(copied, expectedSize);
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    copied += read;
                    progress.copied(copied, expectedSize);
                }
                if (expectedSize >= 0 && copied != expectedSize)
                    throw new IOException(UiTranslations.t("Не удалось полностью скопировать базу"));
                output.getFD().sync();
            }
            validator.validate(temp);
            if (!temp.renameTo(target))
                throw new IOException(UiTranslations.t("Не удалось сохранить базу"));
            ready = true;
            return target;
        } finally {
            // drop the partial copy if anything failed
            if (!ready) temp.delete();
        }
    }
}
