/*
 * Replaces the platform file backup helper's copy steps with plain Java I/O. performBackup_checked
 * writes each existing file as one entity under the key paired with it. writeFile restores an
 * entity by reading exactly its declared size into the target file. Neither step reads or writes
 * the old and new state descriptors, so each backup writes every existing file again.
 */
package com.nordator.flowxpert;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The platform's file backup helpers copy files in native code, which Robolectric leaves out:
 * this host copies each file whole, as an entity keyed by the name the helper gives it.
 */
@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class ShadowFileBackupHelperBase {

    @Implementation
    protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState, String[] files, String[] keys) throws IOException {
        // files and keys are paired by index. A file that does not exist is skipped without a
        // header, so fewer entities than files.length can be written.
        for (int i = 0; i < files.length; i++) {
            File file = new File(files[i]);
            if (file.exists()) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                data.writeEntityHeader(keys[i], bytes.length);
                data.writeEntityData(bytes, bytes.length);
            }
        }
    }

    @Implementation
    protected boolean writeFile(File file, BackupDataInputStream in) throws IOException {
        // Creates any missing parent directories so that FileOutputStream can open the path.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] bytes = new byte[in.size()];
            int read = 0;
            // A read may return fewer bytes than asked for, so the loop keeps reading at the
            // current offset until all in.size() bytes are in. With a size of 0 the loop never
            // runs and an empty file is written.
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            out.write(bytes);
        }
        return true;
    }
}
