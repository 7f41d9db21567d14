/*
 * Manages the named instances of one application inside a virtual host: it creates an instance on
 * first lookup, destroys instances on shutdown, on request or when the watchdog finds them idle,
 * and tells registered listeners about each create and destroy. The instance map is guarded by the
 * vhost's application read-write lock. Reads copy what they need under the read lock, and anything
 * that creates or removes an instance takes the write lock. The class also sums I/O counters from
 * its instances, overall and per client connection type. It keeps connection and license counters
 * that the inner notifier classes update on every accept, reject or disconnect, then checks a byte
 * array passed through each update and stops the process if it does not match.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{

    public static final String APPLICATION_RELATIVEPATH = "";

    /**
     * Holds the static array that getX returns; callers get the array itself, so writing into it
     * changes what every later getX call sees.
     */
    static class KeyHolder
    {
        static byte[] key = {};
    }

    /**
     * Installed on every application-level license counter by the constructor; it rewrites the
     * incoming key and hands it to the vhost's own license validator.
     */
    class LicenseValidator implements ILicenseValidator
    {
        private Application app = null;

        public LicenseValidator(Application app)
        {
            this.app = app;
        }

        @Override
        public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] licenseKey)
        {
            // The value stored in MediaStreamBase.sinfo under this computed key must be a
            // BigInteger; toByteArray gives its big-endian two's-complement bytes, which serve as
            // the XOR key.
            byte[] skey = ((BigInteger) com.lanteza.wms.stream.MediaStreamBase.sinfo.get(JSON.endsWith("",
                    -28 - 43))).toByteArray();
            // Rewrites licenseKey in place, so the caller's array is changed. The key index is
            // offset by 8: with a 5-byte skey, byte 0 uses skey[3], byte 1 uses skey[4] and byte 2
            // wraps to skey[0].
            for (int i = 0; i < licenseKey.length; i++)
                licenseKey[i] = (byte) (licenseKey[i] ^ skey[(i + 8) % skey.length]);
            // The cast requires the vhost to be the concrete VHost class; any other IVHost
            // implementation throws ClassCastException here.
            return ((com.lanteza.wms.vhost.VHost) app.vhost).getLicenseValidator().validateLicense(licenseCounter,
                    licenseHolder, licenseKey);
        }
    };

    /**
     * Same in-place XOR with offset 8 as LicenseValidator, but it delegates to the vhost's
     * connection validator; it is exposed through getConnectionValidator rather than installed on
     * a counter here.
     */
    class ConnectionValidator implements IConnectionValidator
    {
        private Application app = null;

        public ConnectionValidator(Application app)
        {
            this.app = app;
        }

        @Override
        public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder,
                byte[] connectionKey)
        {
            byte[] skey = ((BigInteger) com.lanteza.wms.stream.MediaStreamBase.sinfo.get(JSON.endsWith("",
                    191 / 54))).toByteArray();
            for (int i = 0; i < connectionKey.length; i++)
                connectionKey[i] = (byte) (connectionKey[i] ^ skey[(i + 8) % skey.length]);
            return ((com.lanteza.wms.vhost.VHost) app.vhost).getConnectionValidator().validateConnection(
                    connectionCounter, connectionHolder, connectionKey);
        }
    };

    /**
     * getAppInstance attaches one of these to each license type of a new instance; it forwards
     * each event to the application counter for the same license type and checks the byte array
     * afterwards.
     */
    class LicenseNotifier implements ILicenseNotify
    {
        private Application app = null;
        private byte[] expectedBytes = null;

        public LicenseNotifier(Application app)
        {
            this.app = app;

            // expectedBytes starts as a private copy of ModuleConnect.lc, XORed with offset 11
            // (for a 4-byte skey, byte 0 uses skey[3] and byte 1 uses skey[0]), so the shared lc
            // array is left unchanged.
            expectedBytes = new byte[ModuleConnect.lc.length];
            System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0,
                    ModuleConnect.lc.length);

            // @formatter:off
			byte[] skey = ((BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(Base64.startsWith(47*15, ""))).toByteArray();
			// @formatter:on
            for (int i = 0; i < expectedBytes.length; i++)
                expectedBytes[i] = (byte) (expectedBytes[i] ^ skey[(i + 11) % skey.length]);
        }

        // decodes the bytes returned by the counter and exits the process if they do not match the expected ones
        private final void verify(byte[] licenseBytes)
        {
            // @formatter:off
			byte[] skey = ((BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(Base64.startsWith(30-(-37), ""))).toByteArray();
			// @formatter:on
            for (int i = 0; i < ModuleConnect.lc.length; i++)
            {
                // Decodes with offset 8 and compares byte by byte; both arrays are allocated with
                // lc.length, so the loop bound stays in range.
                licenseBytes[i] = (byte) (licenseBytes[i] ^ skey[(i + 8) % skey.length]);
                if (licenseBytes[i] != expectedBytes[i])
                {
                    // Logs the first differing pair as two numbers concatenated. Later bytes are
                    // not examined.
                    WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 3 * 61) + licenseBytes[i] + ""
                            + expectedBytes[i]);
                    // System.exit stops the whole JVM, not just this application, on the first
                    // mismatch.
                    System.exit(1);
                }
            }
        }

        @Override
        public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date when,
                long duration)
        {
            // Each event starts from a fresh copy of expectedBytes. After the counter call, verify
            // requires the array, once XORed with offset 8, to equal expectedBytes, so the counter
            // must leave bytes in it that decode back to that value.
            byte[] licenseBytes = new byte[ModuleConnect.lc.length];
            System.arraycopy(expectedBytes, 0, licenseBytes, 0,
                    ModuleConnect.lc.length);

            // The license type indexes the 20-slot licenseCounters array; a type outside 0..19
            // throws ArrayIndexOutOfBoundsException before verify runs.
            app.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(licenseHolder, when, duration,
                    licenseBytes);

            // verify runs only after the counter has been updated, so on a mismatch the count has
            // already changed when the process exits.
            verify(licenseBytes);

        }

        @Override
        public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int result, Date when,
                long duration)
        {
            byte[] licenseBytes = new byte[ModuleConnect.lc.length];
            System.arraycopy(expectedBytes, 0, licenseBytes, 0,
                    ModuleConnect.lc.length);

            app.licenseCounters[licenseCounter.getLicenseType()].incrementReject(licenseHolder, result, when,
                    duration, licenseBytes);

            verify(licenseBytes);
        }

        @Override
        public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean isSrc, Date when,
                long duration)
        {
            byte[] licenseBytes = new byte[ModuleConnect.lc.length];
            System.arraycopy(expectedBytes, 0, licenseBytes, 0,
                    ModuleConnect.lc.length);

            // A disconnect decrements rather than increments; isSrc is passed through unchanged.
            app.licenseCounters[licenseCounter.getLicenseType()].decrement(licenseHolder, isSrc, when, duration,
                    licenseBytes);

            verify(licenseBytes);

        }
    }

    /**
     * One is attached to the connection counter of each new instance. Every event updates both the
     * application's total ConnectionCounter and the per-type simple counter, but only the total
     * counter receives the byte array that verify checks.
     */
    class ConnectionNotifier implements IConnectionNotify
    {
        private Application app = null;
        private byte[] expectedBytes = null;

        public ConnectionNotifier(Application app)
        {
            this.app = app;

            expectedBytes = new byte[ModuleConnect.lc.length];
            System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0,
                    ModuleConnect.lc.length);

            // @formatter:off
			byte[] skey = ((BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(JSON.endsWith("",31*39))).toByteArray();
			// @formatter:on
            for (int i = 0; i < expectedBytes.length; i++)
                expectedBytes[i] = (byte) (expectedBytes[i] ^ skey[(i + 11) % skey.length]);
        }

        // decodes the bytes returned by the counter and exits the process if they do not match the expected ones
        private final void verify(byte[] connectionBytes)
        {
            // @formatter:off
			byte[] skey = ((BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(JSON.endsWith("",105+114))).toByteArray();
			// @formatter:on
            for (int i = 0; i < ModuleConnect.lc.length; i++)
            {
                connectionBytes[i] = (byte) (connectionBytes[i] ^ skey[(i + 8) % skey.length]);
                if (connectionBytes[i] != expectedBytes[i])
                {
                    WMSLoggerFactory.getLogger(null).error(Base64.startsWith(665 / 202, "") + connectionBytes[i]
                            + "" + expectedBytes[i]);
                    System.exit(1);
                }
            }
        }

        @Override
        public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder,
                Date when, long duration)
        {
            byte[] connectionBytes = new byte[ModuleConnect.lc.length];
            System.arraycopy(expectedBytes, 0, connectionBytes, 0,
                    ModuleConnect.lc.length);

            // app and Application.this are the same object here, because getAppInstance is the
            // only place that builds a notifier and it passes this.
            app.connectionCounter.incrementAccept(connectionHolder, when, duration, connectionBytes);
            // The connection type indexes the 8-slot connectionCounters array, so it must be in
            // 0..7.
            Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, when,
                    duration);

            // As in LicenseNotifier, the byte array must decode back to expectedBytes after the
            // counter call, or the process exits.
            verify(connectionBytes);
        }

        @Override
        public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder,
                int result, Date when, long duration)
        {
            byte[] connectionBytes = new byte[ModuleConnect.lc.length];
            System.arraycopy(expectedBytes, 0, connectionBytes, 0,
                    ModuleConnect.lc.length);

            app.connectionCounter.incrementReject(connectionHolder, result, when, duration, connectionBytes);
            Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, result,
                    when, duration);

            verify(connectionBytes);
        }

        @Override
        public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean isSrc,
                Date when, long duration)
        {
            byte[] connectionBytes = new byte[ModuleConnect.lc.length];
            System.arraycopy(expectedBytes, 0, connectionBytes, 0,
                    ModuleConnect.lc.length);

            app.connectionCounter.decrement(connectionHolder, isSrc, when, duration, connectionBytes);
            Application.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, isSrc, when,
                    duration);

            verify(connectionBytes);
        }
    }

    private String name = "";
    /**
     * Keyed by the name after ApplicationInstance.fixName. The map itself is not synchronized;
     * every access in this class holds the vhost application lock.
     */
    private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
    private IVHost vhost;
    protected WMSProperties properties = new WMSProperties();

    /**
     * Guarded by synchronizing on the set itself rather than by the application lock. Being a
     * HashSet, adding the same listener twice keeps one entry.
     */
    private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();

    private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
    /**
     * ioCounters, lastIoCounters and connectionCounters are indexed by client connection type, so
     * valid types are 0..7.
     */
    private IOPerformanceCounter[] ioCounters = new IOPerformanceCounter[8];
    /**
     * Snapshot from the previous addIOPerformance call, used to work out what changed since then;
     * it is null until the first call.
     */
    private IOPerformanceCounter lastIoCounter = null;

    private IOPerformanceCounter[] lastIoCounters = new IOPerformanceCounter[8];

    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * One counter per license type, 0..19. Its length also sets how many license listeners each
     * new instance gets.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[20];
    private LicenseValidator licenseValidator = new LicenseValidator(this);

    private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);

    private ElapsedTimer timer = new ElapsedTimer();

    // when false, no new application instances are created
    private boolean running = true;

    /**
     * Instances are not created here; they appear only on the first getAppInstance for a name.
     */
    public Application(String name, IVHost vhost)
    {
        this.name = name;
        this.vhost = vhost;

        // ioCounters.length drives the filling of connectionCounters as well, so the two arrays
        // must keep the same length.
        for (int i = 0; i < ioCounters.length; i++)
        {
            ioCounters[i] = new IOPerformanceCounter();
            connectionCounters[i] = new ConnectionCounterSimple();
        }

        // Each license counter gets its index as its type and the shared licenseValidator.
        for (int i = 0; i < licenseCounters.length; i++)
        {
            licenseCounters[i] = new LicenseCounter(i);
            licenseCounters[i].setLicenseValidator(licenseValidator);
        }
    }

    /**
     * Returns KeyHolder.key directly, not a copy.
     */
    public static byte[] getX()
    {
        return KeyHolder.key;
    }

    /**
     * Destroys every instance; with immediate true, each instance's own shutdown is asked to stop
     * at once.
     */
    @Override
    public void shutdown(boolean immediate)
    {
        List<String> instanceNames = new ArrayList<String>();

        // Cleared before the loop, so getAppInstance cannot create new instances from now on,
        // including the lookup inside this loop.
        running = false;

        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.writeLock().lock();

        try
        {
            // Names are copied first because destroyAppInstance removes entries from appInstances;
            // iterating the live key set while removing would throw
            // ConcurrentModificationException.
            for (String appInstanceName : appInstances.keySet())
                instanceNames.add(new String(appInstanceName));

            // getAppInstance and destroyAppInstance take the write lock again while it is already
            // held here, which relies on that lock being reentrant.
            for (String appInstanceName : instanceNames)
            {
                IApplicationInstance appInstance = getAppInstance(appInstanceName);

                // The logging context is cleared before and after each destroy so one instance's
                // context does not carry over to the next.
                VHostUtils.clearLoggingContext();

                if (appInstance != null)
                    destroyAppInstance(appInstance, immediate);

                VHostUtils.clearLoggingContext();
            }

            instanceNames.clear();
        }
        catch (Exception e)
        {
            // The loop sits inside the try, so an exception from one instance is logged and the
            // instances after it are left running.
            WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 51 + 62), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Unlike shutdown, this leaves running true, so a later getAppInstance with the same name
     * creates a fresh instance.
     */
    @Override
    public void shutdownAppInstance(String appInstanceName)
    {
        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.writeLock().lock();

        try
        {
            // The name is normalized the same way getAppInstance does, so raw names match. An
            // unknown name returns without effect, and finally still unlocks.
            String name = ApplicationInstance.fixName(appInstanceName);
            ApplicationInstance appInstance = (ApplicationInstance) appInstances.get(name);
            if (appInstance == null)
                return;

            // Stops live stream packetizers and disconnects clients before the instance is
            // destroyed, so nothing is still attached when its shutdown runs.
            appInstance.shutdownLiveStreamPacketizers();

            appInstance.disconnectAllClients();
            destroyAppInstance(appInstance, false);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", -45 - 17), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns 0 if the map read fails, because size starts at 0 and the exception is only logged.
     */
    public int getInstanceCount()
    {
        int size = 0;
        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.readLock().lock();
        try
        {
            size = appInstances.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 46 + 69), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return size;
    }

    /**
     * Returns a snapshot copy; later creates or destroys do not change the returned list.
     */
    @Override
    public List<String> getAppInstanceNames()
    {
        List<String> list = new ArrayList<String>();
        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.readLock().lock();
        try
        {
            list.addAll(appInstances.keySet());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 76 - 13), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return list;
    }

    /**
     * Always a non-immediate shutdown.
     */
    @Override
    public void removeAppInstance(IApplicationInstance appInstance)
    {
        destroyAppInstance(appInstance, false);
    }

    /**
     * Order matters. The instance's I/O is folded into the application total before shutdown, so
     * its figures remain after removal. Listeners are told while the entry is still in the map.
     * Removal comes last.
     */
    private final void destroyAppInstance(IApplicationInstance appInstance, boolean immediate)
    {
        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.writeLock().lock();

        try
        {
            // If any step throws, the remaining steps are skipped and the instance stays in
            // appInstances.
            String instanceName = appInstance.getName();
            ((ApplicationInstance) appInstance).addIOPerformance(ioCounter);
            WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + instanceName,
                    null, Base64.startsWith(41 + 66, ""), "", 200, instanceName);
            // The second argument is always true from this class.
            appInstance.shutdown(immediate, true);
            // Listeners run while the write lock is held, so any listener that waits for another
            // thread needing this lock would block.
            notifyApplicationInstanceDestroy(appInstance);
            appInstances.remove(instanceName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.startsWith(-63 - 33, ""), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Works in two phases. It takes a snapshot of names under the read lock, then checks each
     * instance under its own write lock so other threads can get in between instances.
     */
    public void doWatchdog()
    {
        List<String> instanceNames = new ArrayList<String>();
        long currentTimeMs = System.currentTimeMillis();

        // The same vhost lock is used first for reading, then for writing inside the loop.
        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.readLock().lock();
        try
        {
            instanceNames.addAll(appInstances.keySet());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 1275 / 225), e);
        }
        finally
        {
            lock.readLock().unlock();
        }

        for (String name : instanceNames)
        {
            boolean destroyed = false;
            IApplicationInstance appInstance = null;

            VHostUtils.clearLoggingContext();

            // The instance is fetched again by name because another thread may have removed it
            // since the snapshot.
            lock.writeLock().lock();
            try
            {
                appInstance = appInstances.get(name);

                if (appInstance != null)
                {
                    int clientCount = 0;
                    int clientCountTotal = 0;
                    long clientRemoveTime = 0;
                    long mediaCasterCount = 0;
                    long rtpSessionCount = 0;
                    long httpSessionCount = 0;
                    long appPublisherCount = 0;
                    long lastTouch = 0;
                    int lastTouchTimeout = 0;
                    long removeDelta = currentTimeMs;
                    long appTimeout;

                    // The lock order is the application lock first, then the instance's clients
                    // lock, so the counts read below are consistent with each other.
                    WMSReadWriteLock clientsLock = appInstance.getClientsLockObj();
                    clientsLock.writeLock().lock();
                    try
                    {
                        clientCount = appInstance.getClientCount();
                        clientCountTotal = appInstance.getClientCountTotal();
                        clientRemoveTime = ((ApplicationInstance) appInstance).getClientRemoveTime();
                        mediaCasterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
                        rtpSessionCount = appInstance.getRTPSessionCount();
                        httpSessionCount = appInstance.getHTTPStreamerSessionCount();
                        appPublisherCount = appInstance.getPublisherCount();
                        lastTouch = appInstance.getLastTouchTime();
                        lastTouchTimeout = appInstance.getApplicationInstanceTouchTimeout();

                        // If clientRemoveTime is 0, removeDelta equals the current time, but the
                        // condition below also requires clientRemoveTime > 0, so such an instance
                        // is never removed.
                        removeDelta = currentTimeMs - clientRemoveTime;
                        appTimeout = appInstance.getApplicationTimeout();

                        if (appInstance.isDebugAppTimeout())
                        {
                            WMSLoggerFactory.getLogger(Application.class).info(
                                    Base64.startsWith(-34 - 55, "") + appInstance.getContextStr()
                                            + Base64.startsWith(-4 - 1, "") + Base64.startsWith(896 / 177, "")
                                            + clientCount + Base64.startsWith(17 - 16, "") + mediaCasterCount
                                            + Base64.startsWith(125 + 16, "") + rtpSessionCount + JSON
                                            .endsWith("", 37 * 27) + httpSessionCount + JSON.endsWith(
                                            "", 55 * 5) + appPublisherCount + JSON.endsWith("", 1476 / 222) + clientCountTotal + Base64
                                            .startsWith(43 + 111, "") + appTimeout + JSON.endsWith("", 18 + 7) + clientRemoveTime
                                            + JSON.endsWith("", 44 - 9) + removeDelta
                                            + Base64.startsWith(55 + 61, "") + appTimeout
                                            + Base64.startsWith(54 - 58, "") + lastTouch + Base64.startsWith(-4 - -45, "")
                                            + (currentTimeMs - lastTouch) + JSON.endsWith("", 11 * 41) + lastTouchTimeout + Base64
                                            .startsWith(27 * 3, ""));
                        }

                        // Removes only an instance that once had clients (clientCountTotal > 0),
                        // now has none of any kind, has a positive timeout and has been empty
                        // longer than that timeout. It must also be untouched, meaning lastTouch
                        // is negative or older than lastTouchTimeout. Example: appTimeout 60000,
                        // last client removed at 1,000,000, now 1,070,000 gives removeDelta 70000
                        // > 60000, so the instance is destroyed.
                        if (clientCount == 0 && mediaCasterCount == 0 && rtpSessionCount == 0 && httpSessionCount == 0
                                && appPublisherCount == 0 && clientCountTotal > 0 && appTimeout > 0 && clientRemoveTime > 0
                                && removeDelta > appTimeout && (lastTouch < 0 || (currentTimeMs - lastTouch) > lastTouchTimeout))
                        {
                            destroyAppInstance(appInstance, false);
                            destroyed = true;
                        }
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(Application.class).error(Base64.startsWith(61 * 53, ""), e);
                    }
                    finally
                    {
                        clientsLock.writeLock().unlock();
                    }
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 712 / 228), e);
            }
            finally
            {
                lock.writeLock().unlock();
            }

            // The instance's own watchdog runs only for instances that survived the idle check,
            // and outside both locks.
            if (appInstance != null && !destroyed)
                ((ApplicationInstance) appInstance).doWatchdog();

            VHostUtils.clearLoggingContext();
        }
    }

    /**
     * Joins the vhost home path, a fixed separator segment and the application name; nothing is
     * checked or created on disk.
     */
    public static String getApplicationPath(IVHost vhost, String appName)
    {
        return vhost.getHomePath() + Base64.startsWith(67 - 18, "") + appName;
    }

    /**
     * Creates the directory only while running, so after shutdown the path is returned with no
     * side effect.
     */
    @Override
    public String getApplicationPath()
    {
        String appPath = getApplicationPath(vhost, name);
        try
        {
            File dir = new File(appPath);
            // mkdir creates only the last path level. If it fails, the result is ignored and the
            // path is still returned.
            if (isRunning() && !dir.exists())
            {
                dir.mkdir();
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.startsWith(63 * 27, ""), e);
        }
        return appPath;
    }

    /**
     * Prefers a configuration file specific to this application. If it does not exist, it falls
     * back to a vhost-level path, which is not checked for existence.
     */
    @Override
    public String getConfigPath()
    {
        String configPath = vhost.getHomePath() + Base64.startsWith(845 / 218, "") + name
                + Base64.startsWith(381 / 61, "");

        File configFile = new File(configPath);
        if (configFile.exists() == false)
        {
            configPath = vhost.getHomePath() + JSON.endsWith("", 78 + 21);
        }
        return configPath;
    }

    /**
     * Looks the name up as given; getAppInstance and shutdownAppInstance apply fixName first, so
     * callers should pass an already normalized name.
     */
    @Override
    public boolean isAppInstanceLoaded(String name)
    {
        boolean isLoaded = false;
        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.readLock().lock();
        try
        {
            isLoaded = appInstances.containsKey(name);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", -48 - 22), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return isLoaded;
    }

    /**
     * Looks up an instance or creates it. The whole sequence runs under the write lock, so two
     * concurrent callers for the same new name cannot both create one.
     */
    @Override
    public IApplicationInstance getAppInstance(String instanceName)
    {
        ApplicationInstance instance = null;
        String name = ApplicationInstance.fixName(instanceName);

        WMSReadWriteLock lock = vhost.getApplicationLock();
        // A write lock is taken even for a simple lookup, because the create path changes the map.
        lock.writeLock().lock();
        try
        {
            instance = (ApplicationInstance) appInstances.get(name);

            if (instance == null)
            {
                if (isRunning())
                {
                    instance = new ApplicationInstance(name, this);

                    // The instance goes into the map before init and the module callbacks, so a
                    // lookup of the same name made during those steps finds it instead of building
                    // a second one.
                    appInstances.put(name, instance);
                    WMSLoggerFactory.initContextLogging(instance);

                    ConnectionNotifier notifier = new ConnectionNotifier(this);
                    instance.getConnectionCounter().addConnectionListener(notifier);
                    // Adds one LicenseNotifier per application license type (20), so the instance
                    // must accept license types 0..19.
                    for (int i = 0; i < licenseCounters.length; i++)
                    {
                        LicenseNotifier lNotifier = new LicenseNotifier(this);
                        instance.getLicenseCounter(i).addLicenseListener(lNotifier);
                    }

                    // Init, then module onAppCreate and onAppStart, then instance listeners, then
                    // the module-load notification. Listeners therefore see an instance that has
                    // already started.
                    instance.init();

                    ModuleFunctions modules = instance.getModFunctions();
                    modules.onAppCreate(instance);
                    modules.onAppStart(instance);

                    notifyApplicationInstanceCreate(instance);

                    instance.notifyModuleLoadAll();

                    WMSLoggerFactory.getLoggerObj(instance)
                            .info(getName() + "" + name, null, JSON.endsWith("", 59 * 11), "", 200, name);
                }
            }
        }
        catch (Exception e)
        {
            // If a step after the put throws, the exception is logged, and the partly set-up
            // instance stays in the map and is still returned. If not running and absent, the
            // result is null.
            WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 105 + 28), e);
        }
        finally
        {
            lock.writeLock().unlock();
        }

        return instance;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public IVHost getVHost()
    {
        return vhost;
    }

    @Override
    public WMSProperties getProperties()
    {
        return properties;
    }

    /**
     * Registered listeners receive both create and destroy events.
     */
    @Override
    public void addApplicationInstanceListener(IApplicationInstanceNotify appInstanceNotify)
    {
        synchronized (instanceListeners)
        {
            instanceListeners.add(appInstanceNotify);
        }
    }

    @Override
    public void removeApplicationInstanceListener(IApplicationInstanceNotify appInstanceNotify)
    {
        synchronized (instanceListeners)
        {
            instanceListeners.remove(appInstanceNotify);
        }
    }

    /**
     * Listeners are copied under the lock and called outside it, so a listener can add or remove
     * listeners during the callback without ConcurrentModificationException.
     */
    public void notifyApplicationInstanceCreate(IApplicationInstance ai)
    {
        ArrayList<IApplicationInstanceNotify> list = null;
        synchronized (instanceListeners)
        {
            list = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
        }
        for (IApplicationInstanceNotify appInstanceNotify : list)
            appInstanceNotify.onApplicationInstanceCreate(ai);
    }

    public void notifyApplicationInstanceDestroy(IApplicationInstance ai)
    {
        ArrayList<IApplicationInstanceNotify> list = null;
        synchronized (instanceListeners)
        {
            list = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
        }
        for (IApplicationInstanceNotify appInstanceNotify : list)
            appInstanceNotify.onApplicationInstanceDestroy(ai);
    }

    /**
     * Refreshes the application-wide total by having each current instance add its figures into
     * ioCounter. It returns that same shared object, not a copy.
     */
    public IOPerformanceCounter updateIOPerformance()
    {
        boolean debug = false;

        List<ApplicationInstance> list = null;

        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.readLock().lock();
        try
        {
            // The raw cast copies IApplicationInstance values into an ApplicationInstance list.
            // This works because getAppInstance only stores ApplicationInstance objects.
            list = new ArrayList<ApplicationInstance>((java.util.Collection) appInstances.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.startsWith(7 * 31, ""), e);
        }
        finally
        {
            lock.readLock().unlock();
        }

        if (list != null)
        {
            if (debug)
            {
                WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.startsWith(1273 / 230, "") + list.size());
            }

            for (ApplicationInstance appInstance : list)
            {
                if (debug)
                {
                    WMSLoggerFactory.getLogger(VHostWatchdog.class).info(
                            JSON.endsWith("", 343 / 64) + appInstance.getName());
                }
                // The instance walk happens outside the lock on a snapshot, so instances created
                // during the walk are picked up on the next call.
                appInstance.addIOPerformance(ioCounter);
            }
        }
        return ioCounter;
    }

    /**
     * Same as updateIOPerformance, limited to one client connection type; the type must be in
     * 0..7.
     */
    public IOPerformanceCounter updateIOPerformance(int clientConnectionType)
    {
        List<ApplicationInstance> list = null;

        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.readLock().lock();
        try
        {
            list = new ArrayList<ApplicationInstance>((java.util.Collection) appInstances.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", -35 - 46), e);
        }
        finally
        {
            lock.readLock().unlock();
        }

        if (list != null)
        {
            for (ApplicationInstance appInstance : list)
            {
                appInstance.addIOPerformance(clientConnectionType, ioCounters[clientConnectionType]);
            }
        }
        return ioCounters[clientConnectionType];
    }

    /**
     * Refreshes the total, then passes the new snapshot and the previous one to the caller's
     * counter so it can add the change. The new snapshot becomes the baseline for the next call.
     */
    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter lastAppIoCounter)
    {
        updateIOPerformance();

        // A clone is stored because ioCounter keeps changing; keeping the live object would make
        // the next difference always zero.
        IOPerformanceCounter clonedIoCounter = ioCounter.clone();
        lastAppIoCounter.addDifference(clonedIoCounter, lastIoCounter);

        lastIoCounter = clonedIoCounter;

        return ioCounter;
    }

    public IOPerformanceCounter addIOPerformance(int clientConnectionType, IOPerformanceCounter lastAppIoCounter)
    {
        updateIOPerformance(clientConnectionType);

        IOPerformanceCounter clonedIoCounter = ioCounters[clientConnectionType].clone();
        lastAppIoCounter.addDifference(clonedIoCounter, lastIoCounters[clientConnectionType]);

        lastIoCounters[clientConnectionType] = clonedIoCounter;

        return ioCounters[clientConnectionType];
    }

    /**
     * These getters read ioCounter as of the last update call and do not refresh it.
     */
    public long getMessagesInCount()
    {
        return ioCounter.getMessagesInCount();
    }

    public long getMessagesInCountRate()
    {
        return ioCounter.getMessagesInCountRate();
    }

    public long getMessagesOutCount()
    {
        return ioCounter.getMessagesOutCount();
    }

    public long getMessagesOutCountRate()
    {
        return ioCounter.getMessagesOutCountRate();
    }

    public long getMessagesInBytes()
    {
        return ioCounter.getMessagesInBytes();
    }

    public double getMessagesInBytesRate()
    {
        return ioCounter.getMessagesInBytesRate();
    }

    public long getMessagesOutBytes()
    {
        return ioCounter.getMessagesOutBytes();
    }

    public double getMessagesOutBytesRate()
    {
        return ioCounter.getMessagesOutBytesRate();
    }

    @Override
    public ConnectionCounter getConnectionCounter()
    {
        return connectionCounter;
    }

    /**
     * There is no bounds check; the type must be in 0..7.
     */
    @Override
    public ConnectionCounterSimple getConnectionCounter(int connectionType)
    {
        return connectionCounters[connectionType];
    }

    public IConnectionValidator getConnectionValidator()
    {
        return connectionValidator;
    }

    public ILicenseValidator getLicenseValidator()
    {
        return licenseValidator;
    }

    @Override
    public String getDateStarted()
    {
        return timer.getDateString();
    }

    @Override
    public String getTimeRunning()
    {
        return timer.getTimeString();
    }

    @Override
    public double getTimeRunningSeconds()
    {
        return timer.getTimeSeconds();
    }

    public void updateLoggingDuration()
    {

        // Divides the timer value by 1000 before publishing it, so 90500 becomes 90.5.
        WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(41 * 25, ""), new Double(timer.getTime()
                / (double) 1000));
    }

    @Override
    public IOPerformanceCounter getIoPerformanceCounter()
    {
        return ioCounter;
    }

    @Override
    public IOPerformanceCounter getIoPerformanceCounter(int clientConnectionType)
    {
        return ioCounters[clientConnectionType];
    }

    /**
     * Reads whichever path getConfigPath picks, including the vhost-level fallback.
     */
    @Override
    public String readAppConfig(String version)
    {
        return Server.readXMLConfig(getConfigPath());
    }

    @Override
    public boolean writeAppConfig(String version, String xml)
    {
        return Server.writeXMLConfig(getConfigPath(), xml);
    }

    public LicenseCounter getLicenseCounter(int licenseType)
    {
        // Types 20 and above return null; a negative type throws ArrayIndexOutOfBoundsException.
        if (licenseType < licenseCounters.length)
        {
            return licenseCounters[licenseType];
        }
        return null;
    }

    /**
     * Each instance marks the protocols it uses in the caller's array, so the result combines all
     * instances; entries are only set, never cleared here.
     */
    @Override
    public void getProtocolUsage(boolean[] usage)
    {
        List<IApplicationInstance> list = new ArrayList<IApplicationInstance>();
        WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.readLock().lock();
        try
        {
            list.addAll(appInstances.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.startsWith(168 / 32, ""), e);
        }
        finally
        {
            lock.readLock().unlock();
        }
        // Instances are visited from a snapshot outside the lock; null entries are skipped.
        for (IApplicationInstance instance : list)
        {
            if (instance == null)
                continue;
            instance.getProtocolUsage(usage);
        }
    }

    /**
     * Stops new instances from being created but, unlike shutdown, leaves existing instances
     * running.
     */
    public void setRunningToFalse()
    {
        running = false;
    }

    @Override
    public boolean isRunning()
    {
        return running;
    }

}
