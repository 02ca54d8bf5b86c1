package app.res2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.valretro.download.api.DownloadInfo;
import com.valretro.download.component.DownloadService;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.Plan;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.android.controller.ServiceController;

/**
 * Shared steps of the download tests: the picked folder (a FolderDocumentsProvider over a temp folder),
 * a plan added as the app adds it, and DownloadService driven as Android would, with the intents that
 * DownloadHelper sends.
 */
public final class DownloadTestSupport {
    public static final String AUTHORITY = "app.res2.test.documents";
    private static ServiceController<DownloadService> service;

    private DownloadTestSupport() {
    }

    /** Registers the storage stand-in over dir and returns the tree Uri the folder picker answers with. */
    public static Uri pickedFolder(File dir) {
        // Stops earlier tasks before the controller is dropped; once service is null, running()
        // can no longer reach them.
        stopLeftTasks();
        // The next deliver() builds a fresh service instance for this test.
        service = null;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // Read and write are guarded by MANAGE_DOCUMENTS, with URI grants allowed, as a documents
        // provider's are.
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        ContentProviderController.of(new FolderDocumentsProvider(dir)).create(info);
        // The authority must match info.authority so that resolvers of the tree Uri reach this
        // provider.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, FolderDocumentsProvider.ROOT);
    }

    /** Stops the tasks an earlier test left running, so that their threads write nothing into this test's database. */
    private static void stopLeftTasks() {
        for (DownloadTask task : running().values()) {
            task.stop();
        }
    }

    /** The service's running tasks by id. */
    @SuppressWarnings("unchecked")
    private static Map<Long, DownloadTask> running() {
        if (service == null) {
            // No service has been built yet, so nothing is running.
            return Map.of();
        }
        try {
            // The private field "tasks" is read by reflection; if it is renamed, this fails with
            // an AssertionError.
            Field tasks = DownloadService.class.getDeclaredField("tasks");
            tasks.setAccessible(true);
            return (Map<Long, DownloadTask>) tasks.get(service.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Adds a task for url saving into folder, as DownloadTaskActivity.saveTask does. */
    public static long addPlan(String url, String fileName, Uri folder) {
        DownloadInfo info = new DownloadInfo(url, url);
        info.fileName = fileName;
        info.location = folder.toString();
        return Plan.addPlan(info);
    }

    /** Hands every intent started for DownloadService to one service instance, then runs the main looper. */
    public static DownloadService deliver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // One controller takes every intent, so each command reaches the same instance, as
            // repeated starts of a running service do.
            if (service == null) {
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        // Runs what the commands posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // null when no intent has been delivered since the last pickedFolder().
        return service == null ? null : service.get();
    }

    /**
     * Delivers service intents until the plan reaches status, or fails after timeoutMs. A resolved task
     * leaves the service just after its status is set, and is awaited until then, so that the next start
     * is not taken for a second start of it.
     */
    public static Plan awaitStatus(long id, String status, long timeoutMs) throws InterruptedException {
        // For Status_Resolution, the task must also be gone from running() before the plan counts
        // as reached.
        return awaitPlan(id, plan -> status.equals(plan.status)
                && !(Plan.Status_Resolution.equals(status) && running().containsKey(id)), timeoutMs);
    }

    /** Delivers service intents until the plan passes test, or fails after timeoutMs. */
    public static Plan awaitPlan(long id, Predicate<Plan> test, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            deliver();
            Plan plan = Plan.getPlan(id);
            // A plan that is not found yet, or no longer found, keeps the loop waiting.
            if (plan != null && test.test(plan)) {
                return plan;
            }
            Thread.sleep(50);
        }
        Plan plan = Plan.getPlan(id);
        // The message carries the last status and remark, or null when the plan is gone.
        throw new AssertionError("plan not reached: " + (plan == null ? null : plan.status + " " + plan.remark));
    }

    /** The setup that the download tests share: a test server over the folder "www", and "picked" as the picked folder. */
    public abstract static class Case {
        @Rule
        public TemporaryFolder tmp = new TemporaryFolder();
        protected Application app;
        protected TestHttpServer server;
        protected File folder;
        protected Uri tree;

        @Before
        public void serveAndPick() throws Exception {
            app = RuntimeEnvironment.getApplication();
            server = new TestHttpServer(tmp.newFolder("www"));
            folder = tmp.newFolder("picked");
            // pickedFolder() also stops the tasks left by the previous test.
            tree = pickedFolder(folder);
        }

        @After
        public void closeServer() {
            server.close();
        }
    }
}
