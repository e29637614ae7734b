/*
 * Checks a full backup-and-restore round trip. The app is started so that its preferences file and
 * database exist, and their bytes are recorded. The agent then backs both up into an in-memory
 * output, both files are deleted, and the captured entities are fed back through onRestore. The
 * test passes only if both restored files match the recorded bytes exactly.
 */
package com.nordator.flowxpert.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.nordator.flowxpert.AppHost;
import com.nordator.flowxpert.db.Db;
import com.nordator.flowxpert.io.managers.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Backup and restore of the preferences file and the database.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowXpertBackupAgentHelperTest {

    /**
     * Opens a state file in the cache directory, creating it if needed, because onBackup and
     * onRestore take a writable descriptor for the new state.
     */
    private static ParcelFileDescriptor state(Context context, String name) throws Exception {
        return ParcelFileDescriptor.open(new File(context.getCacheDir(), name),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    @Test
    public void restoreBringsBackThePreferencesAndTheDatabase() throws Exception {
        AppHost.startApp();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesManager.swapUnits(context); // writes the preferences file
        File prefs = new File(context.getDataDir(), "shared_prefs/" + SharedPreferencesManager.PREF_NAME + ".xml");
        File database = context.getDatabasePath(Db.DATABASE_NAME);
        byte[] prefsBytes = Files.readAllBytes(prefs.toPath());
        byte[] databaseBytes = Files.readAllBytes(database.toPath());

        // create() runs the agent's onCreate before onBackup is called on it.
        FlowXpertBackupAgentHelper agent = Robolectric.buildBackupAgent(FlowXpertBackupAgentHelper.class).create().get();
        BackupDataOutput data = BackupDataOutputFactory.newInstance();
        // A null old state is passed here; the backup step used in these tests reads no state.
        agent.onBackup(null, data, state(context, "new-state"));
        List<BackupDataEntity> entities = shadowOf(data).getEntities();
        // The two entities are the preferences file and the database. A file missing at this point
        // would be skipped and lower the count.
        assertEquals(2, entities.size());

        // Deleting both files first shows that the restored contents come from the entities, not
        // from files left on disk.
        assertTrue(prefs.delete());
        assertTrue(database.delete());
        BackupDataInputBuilder restore = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity entity : entities) {
            restore.addEntity(entity);
        }
        BackupDataInput input = restore.build();
        // The entities are replayed in the order the backup produced them, with 1 as the app
        // version code.
        agent.onRestore(input, 1, state(context, "restored-state"));

        // The restored bytes must equal the originals byte for byte, not just exist.
        assertArrayEquals(prefsBytes, Files.readAllBytes(prefs.toPath()));
        assertArrayEquals(databaseBytes, Files.readAllBytes(database.toPath()));
    }
}
