/*
 * Checks the import of deployment exports dropped into the deploy folder of the running program.
 * Before each drop the test writes this server's UUID as the master server UUID. An export that is
 * imported gets renamed with the suffix .processed, and unparsable JSON gets renamed with
 * .invalid_json. Every import adds one snapshot whose name starts with "deployment-" to the backup
 * repository, and counting these before and after shows how many imports ran. The second test
 * blocks the rename and checks that the export stays in place but is imported only once.
 */
package de.solnotor.bpc.core.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.ModuleManagerImpl;
import de.solnotor.bpc.core.TestProgram;
import de.solnotor.bpc.core.backup.BackupManagerImpl;
import de.solnotor.bpc.core.utils.FelixFileinstallUtil;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.opensearch.action.admin.cluster.snapshots.get.GetSnapshotsRequest;
import org.opensearch.client.RequestOptions;

class DeploymentImporterTest {

    /**
     * Drops the content into the deploy folder under the name, in one step.
     */
    private static File drop(String name, String content) throws Exception {
        // The content is first written under a .staged name and then moved atomically, so the
        // watched name appears only once its content is complete.
        File deployFolder = FelixFileinstallUtil.getDeployFolder(TestProgram.get().getBundleContext());
        Path staged = Files.writeString(deployFolder.toPath().resolve(name + ".staged"), content);
        return Files.move(staged, deployFolder.toPath().resolve(name), StandardCopyOption.ATOMIC_MOVE).toFile();
    }

    /**
     * Waits up to 150 × 200 ms = 30 s.
     */
    private static boolean awaitFile(File file) throws InterruptedException {
        for (int i = 0; i < 150 && !file.exists(); i++) {
            Thread.sleep(200);
        }
        return file.exists();
    }

    private static int deploymentSnapshots() throws Exception {
        return (int) TestProgram.service(OpenSearchService.class).getClient().snapshot()
                .get(new GetSnapshotsRequest(BackupManagerImpl.BACKUP_REPOSITORY), RequestOptions.DEFAULT)
                .getSnapshots().stream().filter(snapshot -> snapshot.snapshotId().getName().startsWith("deployment-")).count();
    }

    private static ModuleManagerImpl makeThisServerMaster() throws Exception {
        ModuleManagerImpl moduleManager = (ModuleManagerImpl) TestProgram.service(ModuleManager.class);
        ModuleConfiguration core = moduleManager.getModuleById("_core").getConfiguration();
        // Validation is on for this update, the same as for the imports.
        core.updateSetting(new SimpleSettingImpl(core.getSetting("masterServerUUID"),
                TestProgram.service(CoreBundleConfiguration.class).getServerUUID()), true);
        return moduleManager;
    }

    @Test
    void droppedExportIsImportedAfterABackupAndBrokenFilesAreSetAside() throws Exception {
        ModuleManagerImpl moduleManager = makeThisServerMaster();
        // The nanoTime suffix keeps instance and file names apart from other tests and runs
        // against the same program.
        String suffix = Long.toString(System.nanoTime());
        // An existing instance, so the delete in the export has something to remove.
        moduleManager.updateSettings(List.of(new SimpleSettingImpl("backendconnection", "old-" + suffix, "file_storage",
                "fileStorageDefaultBucket", null, "old")), true);
        int snapshotsBefore = deploymentSnapshots();

        File broken = drop("a-" + suffix + ".bpc-deployment-export", "{\"settingsToDeploy\": ");
        // The unknown field someLaterField must not stop the import, which the assertions below
        // expect to succeed.
        File export = drop("b-" + suffix + ".bpc-deployment-export", """
                {"settingsToDeploy": {
                  "delete": [{"moduleId": "backendconnection", "instanceId": "old-%1$s"}],
                  "updateOrCreate": [{"moduleId": "backendconnection", "instanceId": "new-%1$s", "instanceType": "file_storage",
                                      "name": "fileStorageDefaultBucket", "value": "deployed"}]},
                 "settingsImportMethod": "ModuleByModule", "someLaterField": 1}
                """.formatted(suffix));

        assertTrue(awaitFile(new File(export.getPath() + ".processed")));
        assertFalse(export.exists());
        assertTrue(new File(broken.getPath() + ".invalid_json").exists());
        assertFalse(broken.exists());
        BackendConnectionsModule module = moduleManager.getModuleByClass(BackendConnectionsModule.class);
        assertThrows(ModuleInstanceNotFoundException.class, () -> module.getModuleInstanceById("old-" + suffix));
        assertEquals("deployed", module.getModuleInstanceById("new-" + suffix).getConfiguration()
                .getSettingValue("fileStorageDefaultBucket").asString());
        // Exactly one more: the broken file is set aside without a backup, and the good export
        // takes one.
        assertEquals(snapshotsBefore + 1, deploymentSnapshots());
    }

    @Test
    void anImportedExportThatCannotBeRenamedIsNotImportedAgain() throws Exception {
        makeThisServerMaster();
        String suffix = Long.toString(System.nanoTime());
        String name = "c-" + suffix + ".bpc-deployment-export";
        File deployFolder = FelixFileinstallUtil.getDeployFolder(TestProgram.get().getBundleContext());
        // A folder that is not empty under the new name keeps the file from being renamed.
        Path inTheWay = Files.createDirectories(deployFolder.toPath().resolve(name + ".processed").resolve("x"));
        int snapshotsBefore = deploymentSnapshots();
        File export = drop(name, """
                {"settingsToDeploy": {"updateOrCreate": [{"moduleId": "backendconnection", "instanceId": "kept-%s",
                  "instanceType": "file_storage", "name": "fileStorageDefaultBucket", "value": "deployed"}]}}
                """.formatted(suffix));
        try {
            // First waits up to 30 s for the import's backup, then 8 s more, so a repeated import
            // would have time to add a second one.
            for (int i = 0; i < 150 && deploymentSnapshots() == snapshotsBefore; i++) {
                Thread.sleep(200);
            }
            Thread.sleep(8000);
            assertEquals(snapshotsBefore + 1, deploymentSnapshots());
            // The file keeps its name because the rename failed.
            assertTrue(export.exists());
        } finally {
            // In this order, since a folder must be empty before it can be deleted.
            Files.delete(export.toPath());
            Files.delete(inTheWay);
            Files.delete(inTheWay.getParent());
        }
    }
}
