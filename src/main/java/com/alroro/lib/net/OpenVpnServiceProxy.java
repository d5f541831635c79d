/*
 * Drives one OpenVPN session for the Android VPN service. start records the port, loads an
 * optional transport plugin by reflection and posts a task. That task builds the config text,
 * opens a management socket, and starts the management and process threads. Package-private
 * setters collect addresses, routes, DNS servers, the search domain and the MTU. establish turns
 * them into a VpnService.Builder, creates the tun descriptor and clears them for the next push.
 * stop and network-change handling tear the session down or resume it, while the starting flag and
 * the management field keep two starts from overlapping.
 */
package com.alroro.lib.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.alroro.lib.BeanACVpnService;
import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.R;
import com.alroro.lib.model.BeanDefaultPort;
import com.alroro.lib.model.BeanPort;
import com.alroro.lib.model.BeanPriorPort;
import com.alroro.lib.model.OpenVpnConfig;
import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.NativeUtils;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.store.Prefs;
import com.alroro.lib.vpn.OpenVpnLauncher;
import com.alroro.lib.vpn.PrefsStore;
import com.alroro.lib.vpn.RemoteConfig;
import com.alroro.lib.vpn.VpnServerUtils;

import app.net.proxy.UrlEngine;

import java.lang.reflect.Constructor;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenVpnServiceProxy {

	/**
	 * Owning service, used for system services, builders, status reports, resource strings and the
	 * connect-time check that bounds every retry loop.
	 */
	private BeanACVpnService vpnService;
	
	/**
	 * Runs startTask and the delayed stopTask; startTask itself only spawns a worker, so blocking
	 * work stays off this handler's thread.
	 */
	private Handler handler;
	
	/**
	 * Loaded by loadPlugin. When non-null, the config text passes through it and the management
	 * thread is built with its plugin flag set. It is volatile because worker threads read it.
	 */
	private volatile Prefs plugin;
	
	/**
	 * Set by start; loadPlugin may overwrite its port and proto when no plugin can be loaded.
	 */
	private BeanPort currentPort;
	
	/**
	 * True from start until the process thread is launched or stopAndReset runs. While true, start
	 * refuses new ports and stop leaves the foreground state alone.
	 */
	private volatile boolean starting = false;
	
	/**
	 * Guards starting, interrupting and clearing processThread so those steps cannot interleave.
	 */
	private final Object processLock = new Object();
	
	private volatile Thread processThread = null;

	/**
	 * Filled by addDnsServer, then read and cleared by establish.
	 */
	private final Vector<String> dnsServers = new Vector<String>();

	/**
	 * Each table holds included and excluded networks; establish only passes the resulting
	 * positive routes to the builder.
	 */
	private final RouteTable ipv4Routes = new RouteTable();
	private final RouteTable ipv6Routes = new RouteTable();
	
	/**
	 * Keeps the first pushed domain until establish resets it to null.
	 */
	private String searchDomain = null;
	
	private Ipv4Address ipv4Address = null;
	private String ipv6Address = null;
	private int mtu;
	/**
	 * Raw netmask string from the last setIpv4Address. addIpv4Route treats a destination equal to
	 * it as inside the tunnel.
	 */
	private String netmask;

	/**
	 * Checked before and after each one-second wait that follows an OutOfMemoryError while
	 * spawning a thread; false ends the attempt with stopAndReset.
	 */
	private volatile boolean canRetry = true;
	
	/**
	 * Set when stopTask restarts management after the network has been gone. The next connected
	 * network then resumes the hold instead of reconnecting.
	 */
	private volatile boolean suppressReconnect = false;

	/**
	 * True when the first plugin name part ends in "udp". With a plugin over a non-UDP transport,
	 * a network change stops the session instead of notifying management.
	 */
	private volatile boolean udpProto = true;
	
	/**
	 * Last connected network, compared by type and extra info to tell whether a reconnect happened
	 * on the same network.
	 */
	private NetworkInfo activeNetwork;
	
	/**
	 * describeTunConfig output captured at the last establish; getReconnectMode compares against
	 * it.
	 */
	private String lastConfig;
	
	@SuppressLint("MissingPermission")
	public OpenVpnServiceProxy(BeanACVpnService service, Handler handler) {
		this.vpnService = service;
		this.handler = handler;

		// Captures the current network so the first onNetworkChanged has something to compare
		// with; if no ConnectivityManager is returned, the first change never counts as the same
		// network.
		ConnectivityManager cm = (ConnectivityManager) vpnService.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			this.activeNetwork = cm.getActiveNetworkInfo();
		}
	}
	
	/**
	 * Posted 20 seconds after the network is lost and removed when it returns. If it fires,
	 * management restarts and suppressReconnect makes the next connection resume the hold.
	 */
	private Runnable stopTask = new Runnable() {

		@Override
		public void run() {
			if (management != null) {
				management.restart();
				suppressReconnect = true;
			}
		}
		
	};
	
	/**
	 * Runs on the handler and hands startProcess to a new thread, since that path blocks on socket
	 * setup and one-second sleeps.
	 */
	private Runnable startTask = new Runnable() {
		
		@Override
		public void run() {
			Thread thr = new Thread(new Runnable() {

				@Override
				public void run() {
					
					vpnService.protectSockets();
					
					// Once the connect time is no longer recent, the attempt is dropped and state
					// reset instead of starting OpenVPN.
					if (vpnService.isConnectTimeRecent()) {
						try {
							startProcess();
						} catch (Throwable e) {
							// Any throwable from startProcess ends this attempt the same way as
							// its own config failure: switch to IPsec, reset, report status 0 for
							// "ov".
							BeanVpnAgent.getInstance(vpnService).switchToIpsec();
							stopAndReset();

							vpnService.onStatus("ov", 0);
						}
					}
					else {
						stopAndReset();
					}
				}
				
			});
			
			try {
				thr.start();
			}
			catch (OutOfMemoryError memE) {
				if (!canRetry) {
					stopAndReset();
				}
				else {
					handler.postDelayed(startTask, 1000);
				}
			}
		}
	};
	
	/**
	 * Reads the "plugin" query parameter of the URL-decoded currentPort.plugin and matches its
	 * first ';' part against the external list of "prefix=name" entries. Example: plugin
	 * "abc-udp;x" with externals "abc=foo" gives class com.alroro.plugin.foo.OpenVpnPluginImpl and
	 * udpProto true. An entry without '=' uses the prefix itself in the class name.
	 */
	private void loadPlugin() {
		String pluginName = null;

		try {
			String pluginUrl = URLDecoder.decode(currentPort.plugin, "UTF-8");
			Uri pluginUri = Uri.parse(pluginUrl);

			pluginName = pluginUri.getQueryParameter("plugin");

			// Map the plugin name to its implementation class through the external plugin list
			String pluginClass = null;
			
			if (pluginName != null) {
				String[] nameParts = pluginName.split(";");
				// Set before the lookup, so the transport flag is updated even when no plugin
				// class is found.
				udpProto = nameParts[0].endsWith("udp");

				String externals = VpnServerUtils.getExternalPlugins(vpnService);

				if (!TextUtils.isEmpty(externals)) {
					String[] entries = externals.split(";");
					
					for (String entry : entries) {
						String[] pair = entry.split("=");
						
						// The first entry whose prefix matches wins, so the order of the external
						// list matters.
						if (nameParts[0].startsWith(pair[0])) {
							if (pair.length == 2) {
								pluginClass = String.format(Locale.US, "com.alroro.plugin.%s.OpenVpnPluginImpl", pair[1]);
							}
							else {
								pluginClass = String.format(Locale.US, "com.alroro.plugin.%s.OpenVpnPluginImpl", pair[0]);
							}
							
							break;
						}
					}
				}
			}

			if (TextUtils.isEmpty(pluginClass)) {
				throw new IllegalStateException("unsupported plugin: " + pluginName);
			}

			// Called with the class name before it is loaded, so it runs even if loading then
			// fails.
			BeanVpnAgent.getInstance(vpnService).setProbeThreadStop(pluginClass);

			Class<?> implClass = Class.forName(pluginClass);

			Constructor<?> constructor = implClass.getConstructor(Context.class);
			
			Object instance = constructor.newInstance(vpnService);
			// The class must have a public Context constructor and produce a Prefs; any other
			// result falls through to the fallback below.
			if (instance instanceof Prefs) {
				this.plugin = (Prefs) instance;
				
				return ;
			}
		} catch (Throwable e) {
			StatLogger.error("OpenVpnServiceProxy", "OpenVpn Plugin Exception", e);
		}

		this.plugin = null;
		
		// Without a plugin fall back to a random UDP port
		if (currentPort != null) {
			Random rng = new Random(System.currentTimeMillis());
			// nextInt(6000) yields 0 to 5999, so the port lands in 4001 to 10000.
			currentPort.port = 4001 + rng.nextInt(6000);
			currentPort.proto = "udp";
		}
	}
	
	/**
	 * Set only after its thread has started and cleared by stop and stopManagement; start and
	 * isActive treat non-null as an active session.
	 */
	private volatile OpenVpnManagementThread management;
	
	private void stopAndReset() {
		// starting is cleared first so that stop, reached through stopVpn, is allowed to stop the
		// foreground service.
		starting = false;
		stopVpn();
	}

	/**
	 * Builds and optionally transforms the config, replaces any previous management and process
	 * threads, then starts the management thread and the OpenVPN process thread. Each thread start
	 * is retried once per second after an OutOfMemoryError while canRetry and the connect time
	 * allow.
	 */
	private void startProcess() {
		String config = null;

		try {
			config = buildOpenVpnConfig(vpnService, currentPort);
			
			if (plugin != null) {
				config = plugin.getString(config, currentPort.plugin);
			}
		} catch (Throwable e) {
			// As for any failure while starting the process: IPsec next, status 0 for "ov".
			BeanVpnAgent.getInstance(vpnService).switchToIpsec();
			stopAndReset();
			vpnService.onStatus("ov", 0);
			
			return ;
		}

		if (plugin != null) {
			// The plugin entry keyed by the port's plugin string is removed only after the config
			// text has been produced from it.
			plugin.remove(currentPort.plugin);
		}

		String[] argv = OpenVpnLauncher.buildCommand(vpnService);
		String nativeLibDir = vpnService.getApplicationInfo().nativeLibraryDir;

		// Tears down any earlier management connection and process thread before a new socket is
		// opened.
		stopManagement();
		OpenVpnManagementThread managementThread = new OpenVpnManagementThread(vpnService, this, plugin != null);
		
		// If the socket cannot be opened, nothing is started and the state is reset.
		if (managementThread.openManagementSocket()) {
			while (vpnService.isConnectTimeRecent()) {
			
				try {
					new Thread(managementThread, "OpenVPNManagementThread").start();
				}
				catch (OutOfMemoryError memE) {
					if (!canRetry) {
						stopAndReset();
						
						return ;
					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}

					if (!canRetry) {
						stopAndReset();
						return ;
					}
					
					continue ;
				}
				
				// Assigned only after the thread is running, so a failed spawn never leaves start
				// believing a session is active.
				management = managementThread;

				OpenVpnProcess process = new OpenVpnProcess(vpnService, argv, nativeLibDir, config);

				// Holding processLock here means stopProcessThread cannot interrupt or clear a
				// half-started process thread.
				synchronized (processLock) {
					while (true) {
						if (!vpnService.isConnectTimeRecent()) {
							stopAndReset();
							
							return ;
						}
						
						try {
							processThread = new Thread(process, "OpenVPNProcessThread");
							processThread.start();
						}
						catch (OutOfMemoryError memE) {
							processThread = null;
							
							if (!canRetry) {
								stopAndReset();
								
								return ;
							}
							
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
							
							if (!canRetry) {
								stopAndReset();
								
								return ;
							}
							
							continue ;
						}
						
						break;
					}
				}
				
				// starting is cleared only after the process thread runs, so start stays blocked
				// until then.
				starting = false;
				return ;
			}
			
			// Reached when the connect time lapses while retrying the management thread start.
			stopAndReset();
		}
		else {
			stopAndReset();
		}
	}
	
	/**
	 * If disconnect reports that it signalled the process, waits one second before dropping the
	 * reference, then interrupts the process thread.
	 */
	private void stopManagement() {
		if (management != null) {
			boolean signalled = management.disconnect(false);
			
			if (signalled) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			management = null;
		}
		

		stopProcessThread();
	}

	private boolean isTunInterface(String dev) {
		// A null device is never the tunnel; names starting with "tun", the literal "(null)" and
		// "vpnservice-tun" all count as the tunnel.
		return (dev == null) ? false : (dev.startsWith("tun") || "(null)".equals(dev) || "vpnservice-tun".equals(dev));
	}
	
	private synchronized void stopVpn() {
		// Stops without the disconnecting flag and lets the foreground service be stopped,
		// provided starting is already false.
		stop(false, true);
	}
	
	/**
	 * Interrupts the process thread and sleeps one second while holding processLock, which delays
	 * any concurrent process start by the same time.
	 */
	private void stopProcessThread() {
		synchronized (processLock) {
			if (processThread != null) {
				processThread.interrupt();
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				processThread = null;
			}
		}
	}
	
	/**
	 * Joins addresses, included and excluded routes, DNS, domain and MTU into one string. In this
	 * class it is only compared for equality, so its format must stay stable between calls.
	 */
	private String describeTunConfig() {
		String cfg = "TUNCFG UNQIUE STRING ips:";
		if (ipv4Address != null)
			cfg += ipv4Address.toString();
		if (ipv6Address != null)
			cfg += ipv6Address;
		cfg += "routes: " + TextUtils.join("|", ipv4Routes.getNetworks(true)) + TextUtils.join("|", ipv6Routes.getNetworks(true));
		cfg += "excl. routes:" + TextUtils.join("|", ipv4Routes.getNetworks(false)) + TextUtils.join("|", ipv6Routes.getNetworks(false));
		cfg += "dns: " + TextUtils.join("|", dnsServers);
		cfg += "domain: " + searchDomain;
		cfg += "mtu: " + mtu;
		return cfg;
	}

	public boolean isActive() {
		return (management != null);
	}

	void setIpv6Address(String address) {
		this.ipv6Address = address;
	}

	void setSearchDomain(String domain) {
		// Only the first pushed domain is kept until establish resets it.
		if (this.searchDomain == null) {
			this.searchDomain = domain;
		}
	}

	private void addLocalNetworkRoutes() {
		// NativeUtils.getIfconfig returns flat triples of device, address and netmask, hence the
		// step of three.
		String[] config = NativeUtils.getIfconfig();
		
		for (int i = 0; i < config.length; i += 3) {
			String dev = config[i];
			String address = config[i + 1];
			String netmask = config[i + 2];
			// Loopback, tun and rmnet interfaces are skipped; every other interface's subnet
			// becomes an excluded IPv4 route.
			if (dev == null || dev.equals("lo") || dev.startsWith("tun") || dev.startsWith("rmnet")) {
				continue;
			}
			// Dereferences ipv4Address, so this is only valid once the local address is set;
			// establish calls it only in that case.
			if (address == null || netmask == null || address.equals(ipv4Address.address)) {
				continue;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Ipv4Address net = new Ipv4Address(address, netmask);
				ipv4Routes.addIp(net, false);
			}
		}
	}

	/**
	 * Returns false for a null port, an active management thread or a start already in progress.
	 * Otherwise it records the port, loads a plugin when the port names one and posts startTask.
	 * true only means the start was scheduled.
	 */
	public boolean start(BeanPort port) {
		if (port == null || management != null || starting) {
			return false;
		}
		
		suppressReconnect = false;
		currentPort = port;
		starting = true;
		
		if (!TextUtils.isEmpty(port.plugin)) {
			loadPlugin();
		}

		handler.post(startTask);
		
		return true;
	}

	/**
	 * Returns null when no address is known, an address is rejected or the builder cannot
	 * establish. Pushed state is cleared before builder.establish runs, so a failed attempt still
	 * leaves empty state for the next push.
	 */
	ParcelFileDescriptor establish() {
		VpnService.Builder builder = vpnService.createVpnBuilder();

		if (ipv4Address == null && ipv6Address == null) {
			return null;
		} else if (ipv4Address != null) {
			addLocalNetworkRoutes();
			try {
				builder.addAddress(ipv4Address.address, ipv4Address.prefixLength);
			} catch (IllegalArgumentException uh) {
				return null;
			}
		}

		if (ipv6Address != null) {
			String[] ipv6parts = ipv6Address.split("/");
			try {
				// NumberFormatException is an IllegalArgumentException, so a malformed prefix also
				// returns null.
				builder.addAddress(ipv6parts[0], Integer.parseInt(ipv6parts[1]));
			} catch (IllegalArgumentException iae) {
				return null;
			}
		}

		// Add DNS Servers
		for (String dns: dnsServers) {
			try {
				// Each rejected DNS address is skipped on its own without failing the whole setup.
				builder.addDnsServer(dns);
			} catch (IllegalArgumentException ex) {
			}
		}

		String release = Build.VERSION.RELEASE;
		// Same release test as getReconnectMode. Example: MTU 1200 on release 4.4.2 becomes 1280,
		// while on 4.4.4 or any other SDK level it stays 1200.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !release.startsWith("4.4.3") && !release.startsWith("4.4.4")
				&& !release.startsWith("4.4.5") && !release.startsWith("4.4.6")) {
			// Raise the MTU to at least 1280 on the affected KitKat releases
			if (mtu < 1280) {
				builder.setMtu(1280);
			} else {
				builder.setMtu(mtu);
			}
		} else {

			builder.setMtu(mtu);
		}

		Collection<RouteTable.Route> positiveIPv4Routes = ipv4Routes.getPositiveRoutes();
		Collection<RouteTable.Route> positiveIPv6Routes  = ipv6Routes.getPositiveRoutes();

		if ("samsung".equals(Build.BRAND) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& dnsServers.size() >= 1) {
			try {
				RouteTable.Route dnsRoute = new RouteTable.Route(new Ipv4Address(dnsServers.get(0), 32), true);

				boolean covered = false;
				for (Iterator<RouteTable.Route> i = positiveIPv4Routes.iterator(); i.hasNext();) {
					RouteTable.Route route = i.next();

					if (route.containsNet(dnsRoute)) {
						covered = true;
					}
				}

				if (!covered) {
					positiveIPv4Routes.add(dnsRoute);
				}
			}
			catch (Exception ex) {
			}
		}

		RouteTable.Route multicastRoute = new RouteTable.Route(new Ipv4Address("224.0.0.0", 3), true);
		for (RouteTable.Route route : positiveIPv4Routes) {
			try {
				if (!multicastRoute.containsNet(route)) {
					builder.addRoute(route.getIpv4Address(), route.prefixLength);
				}
			} catch (IllegalArgumentException ex) {
			}
		}

		for (RouteTable.Route route6 : positiveIPv6Routes) {
			try {
				builder.addRoute(route6.getIpv6Address(), route6.prefixLength);
			} catch (IllegalArgumentException ias) {
			}
		}
		
		if (searchDomain != null) {
			builder.addSearchDomain(searchDomain);
		}
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyBypassApps(builder);
        }

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
			builder.setUnderlyingNetworks(null);

		String session = vpnService.getString(R.string.app_name);
		if (ipv4Address != null && ipv6Address != null)
			session = vpnService.getString(R.string.session_ipv6string, session, ipv4Address, ipv6Address);
		else if (ipv4Address != null)
			session = vpnService.getString(R.string.session_ipv4string, session, ipv4Address);
		else
			session = vpnService.getString(R.string.session_ipv4string, session, ipv6Address);

		builder.setSession(session);

		// Snapshot is taken before the reset below, so getReconnectMode compares the next push
		// against this one.
		lastConfig = describeTunConfig();

		// Reset information
		dnsServers.clear();
		ipv4Routes.clear();
		ipv6Routes.clear();
		ipv4Address = null;
		ipv6Address = null;
		searchDomain = null;


		ParcelFileDescriptor pfd;
		try {
			pfd = builder.establish();
			// After the real tunnel is built, the reader started by establishBlockingTunnel is
			// stopped.
			TunPacketReader.getInstance().stop();

			// A null descriptor is turned into an exception so both failure kinds return null.
			if (pfd == null)
				throw new NullPointerException("Android establish() method returned null (Really broken network configuration?)");
		} catch (Exception e) {
			return null;
		}

		return pfd;
	}
	
	/**
	 * On a connected network it cancels the pending stopTask and lets management release its hold.
	 * With protocol "ov" and a live session, it resumes on the same network or after stopTask.
	 * Otherwise a plugin over a non-UDP transport reports status 9 and stops, while other sessions
	 * notify management. On loss it disables auto release and schedules stopTask in 20 seconds.
	 */
	public void onNetworkChanged(NetworkInfo network) {
		if (network != null && network.getState() == NetworkInfo.State.CONNECTED) {
			try {
				if (management != null) {
					management.setAutoReleaseHold(true);
					handler.removeCallbacks(stopTask);
				}
				
				// Same network means the same type and equal extra info, with two nulls counting
				// as equal.
				boolean sameNet = (activeNetwork != null && activeNetwork.getType() == network.getType() &&
						equalsNullSafe(activeNetwork.getExtraInfo(), network.getExtraInfo()));

				if (TextUtils.equals(vpnService.getProtocol(), "ov") && management != null) {
					if (suppressReconnect || sameNet) {
						management.resumeAfterHold();
						suppressReconnect = false;
					}
					else {
						if (plugin != null && !udpProto) {
							if (BeanACVpnService.isRunning()) {
								vpnService.onStatus("ov", 9);

								vpnService.vpnEnabled = false;
								BeanVpnAgent.getInstance(vpnService).markReconnectPending();
								stop(false, true);
							}
						}
						else {
							management.onNetworkChanged(false);
						}						
					}
				}
			}
			catch (NullPointerException e) {
			}
			
			// Updated on every connected event, including ones handled without an active session.
			activeNetwork = network;
		} else {
			try {
				if (management != null) {
					management.setAutoReleaseHold(false);
					handler.postDelayed(stopTask, 20000);
				}
			}
			catch (NullPointerException e) {
			}
		}
	}
	
	private boolean equalsNullSafe(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
	
	public void setCanRetry(boolean canRetry) {
		this.canRetry = canRetry;
	}
	
	private String buildOpenVpnConfig(Context context, BeanPort port) {
		String config = OpenVpnConfig.getConfig();
		
		if (port instanceof BeanPriorPort) {
			config = config + String.format("obscure-key %s\r\n", port.obscureKey);
		
			config = config.replaceAll("remote(.*)", String.format(Locale.US, "remote %s %d %s", port.host, port.port, port.proto));
		}
		else if (port instanceof BeanDefaultPort) {
			config = config.replaceAll("remote(.*)", String.format(Locale.US, "remote %s %d %s", port.host, port.port, port.proto));
		}
		
        List<String> addrs = UrlEngine.getIpAddresses();
        if (!addrs.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            
            for (String addr : addrs) {
            	// Each address gets a host route through net_gateway, so traffic to it stays
            	// outside the tunnel.
            	builder.append(String.format(Locale.US, "route %s 255.255.255.255 net_gateway\r\n", addr));
            }
            
            config = config + builder.toString();
        }
        
        // The management socket lives in the cache dir; with management-hold and
        // management-query-passwords, OpenVPN waits for the management client before connecting.
        config = config + String.format(Locale.US, "\r\nmanagement %s/mgmtsocket unix\r\n", context.getCacheDir().getAbsolutePath());
        config = config + "management-client\r\n";
        config = config + "management-query-passwords\r\n";
        config = config + "management-hold\r\n";
        config = config + "machine-readable-output\r\n";
            
        return config;
	}
	
	/**
	 * Disconnects management with the given flag and clears the plugin and the process reference.
	 * It stops the foreground service only when no start is pending, stopService is set and the
	 * protocol is "ov".
	 */
	public synchronized void stop(boolean disconnecting, boolean stopService) {
		if (management != null) {
			management.disconnect(disconnecting);
			management = null;
		}

		if (plugin != null) {
			plugin.clear();
			plugin = null;
		}
		
		if (processThread != null) {
			// Only the reference is dropped here; unlike stopProcessThread, the thread is not
			// interrupted.
			synchronized (processLock) {
				processThread = null;
			}
		}

		if (!starting && stopService) {
			if (TextUtils.equals(vpnService.getProtocol(), "ov")) {
				vpnService.stopForeground(true);
			}
		}
	}

	void addDnsServer(String address) {
        dnsServers.add(address);
	}

	private void addRoute(Ipv4Address route) {
		ipv4Routes.addIp(route, true);
	}

	void addIpv4Route(String networkMaskString, String gatewayString, String dest, String device) {
		Ipv4Address route = new Ipv4Address(networkMaskString, gatewayString);

		boolean included = isTunInterface(device);

		// Destination as a /32, used only for the containment test below.
		RouteTable.Route ifRoute = new RouteTable.Route(new Ipv4Address(dest, 32), false);

		// Routes are only taken once the local address is known
		if (ipv4Address == null)
			return;

		// Routes into the tunnel's own network or to its gateway always go through the tunnel
		if (new RouteTable.Route(ipv4Address, true).containsNet(ifRoute))
			included = true;
		else
			included = included ||
					(dest != null && (dest.equals("255.255.255.255") || dest.equals(netmask)));

		ipv4Routes.addIp(route, included);
	}

	void addIpv6Route(String ipv6DestCIDR, String device) {
		// Expects "address/prefix"; an address that cannot be resolved is dropped without adding a
		// route.
		String[] parts = ipv6DestCIDR.split("/");
		boolean included = isTunInterface(device);

		try {
			Inet6Address ip = (Inet6Address) InetAddress.getAllByName(parts[0])[0];
			int prefixLength = Integer.parseInt(parts[1]);

			ipv6Routes.addIpv6(ip, prefixLength, included);
		} catch (UnknownHostException e) {
		}
	}

	void setIpv4Address(String ip, String netmask, int mtu, String mode) {
        this.ipv4Address = new Ipv4Address(ip, netmask);
		this.mtu = mtu;
		this.netmask = null;
        long net = Ipv4Address.ipToLong(netmask);

		// A /32 address with another netmask: the netmask holds the peer address
		if (ipv4Address.prefixLength == 32 && !netmask.equals("255.255.255.255")) {
			long mask;
			int newPrefix;
			if ("net30".equals(mode)) {
				// -4L clears the low two bits and -2L the lowest one, so only the network part of
				// each address is compared.
				mask = -4L;
				newPrefix = 30;
			}
			else {
				mask = -2L;
				newPrefix = 31;
			}
			if ((net & mask) == (mask & ipv4Address.toLong())) {
				ipv4Address.prefixLength = newPrefix;
			}
			else {
				ipv4Address.prefixLength = 32;
			}
		}

		if (ipv4Address.prefixLength <= 31 && Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
			Ipv4Address localroute = new Ipv4Address(ipv4Address.address, ipv4Address.prefixLength);
			localroute.applyMask();
			addRoute(localroute);
		}

		this.netmask = netmask;
	}
	
	public void setMtu(int mtu) {
		this.mtu = mtu;
	}
	
	// Routes all traffic into a local tunnel, except the VPN servers, while the VPN is not up
	void establishBlockingTunnel(Context context) {
		if (PrefsStore.isKillSwitchOn(context)) {
			if (!TunPacketReader.getInstance().isRunning()) {
				VpnService.Builder builder = vpnService.createVpnBuilder();
				String address = "172.16.252.1";
				builder.addAddress(address, 32);
				builder.addAddress("fd00::fd02:1", 128);
				builder.addRoute("::", 0);
				builder.addDnsServer("8.8.8.8");
				builder.addDnsServer("2001:4860:4860::8888");
				builder.setMtu(1500);
				Ipv4Address local = new Ipv4Address("0.0.0.0", 0);
				RouteTable rt = new RouteTable();
				rt.addIp(local, true);
				
				if (plugin != null) {
					Ipv4Address srv = new Ipv4Address(currentPort.host, 32);
					rt.addIp(srv, false);
				}
				
				List<String> addrs = UrlEngine.getIpAddresses();
				for (String addr : addrs) {
					Ipv4Address srv = new Ipv4Address(addr, 32);
					rt.addIp(srv, false);
				}

				Collection<RouteTable.Route> routes = rt.getPositiveRoutes();
				for (RouteTable.Route route : routes) {
					try {
						builder.addRoute(route.getIpv4Address(), route.prefixLength);
					} catch (IllegalArgumentException ex) {
					}
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Blocking mode makes reads on the descriptor wait for packets.
					builder.setBlocking(true);
				}

				ParcelFileDescriptor pfd = builder.establish();
				
				if (pfd != null) {
					// Nothing is started when establish returns null.
					TunPacketReader.getInstance().start(pfd, 1500);
				}
			}
		}
	}
	
	/**
	 * Returns "NOACTION" when the tunnel summary equals the one from the last establish. Otherwise
	 * KitKat releases before 4.4.3 get "OPEN_AFTER_CLOSE" and every other release
	 * "OPEN_BEFORE_CLOSE".
	 */
	String getReconnectMode() {
    	String tunconf = describeTunConfig();
    	if (tunconf.equals(lastConfig))
    		return "NOACTION";
    	
        String release = Build.VERSION.RELEASE;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                && !release.startsWith("4.4.3")
                && !release.startsWith("4.4.4")
                && !release.startsWith("4.4.5")
                && !release.startsWith("4.4.6")){
        	return "OPEN_AFTER_CLOSE";
        } else {
        	return "OPEN_BEFORE_CLOSE";
        }
	}
	
	/**
	 * Excludes apps from the VPN in three steps: the user's list when the remote flag allows it,
	 * the remote "bypass_vpn_config" packages, and the white list while it is enabled and still
	 * applies. Unknown packages are skipped one by one.
	 */
	private void applyBypassApps(VpnService.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	Set<String> userPackages;

            if (RemoteConfig.isBypassVpnEnabled()) {
            	userPackages = PrefsStore.getBypassVpnPackages(vpnService.getApplicationContext());
            	
            	for (String pkg : userPackages) {
                    try {
                        builder.addDisallowedApplication(pkg);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
            	}
            }
            else {
            	// With the user list disabled, an empty set means no remote package is filtered
            	// out as already excluded.
            	userPackages = new HashSet<>();
            }
            
            Set<String> addedPackages = new HashSet<>();

            JSONObject config = RemoteConfigManager.fetchRemoteJson("bypass_vpn_config");
            
            if (config != null) {
            	JSONArray pkgs = config.optJSONArray("pkgs");
            	
            	if (pkgs != null) {
            		for (int i = 0; i < pkgs.length(); ++i) {
            			String pkg = pkgs.optString(i);
            			if (TextUtils.isEmpty(pkg)) {
            				continue ;
            			}
            			
            			// addedPackages keeps a package from being added twice across the remote bypass
            			// list and the white list; packages the user already excluded are skipped.
            			if (!userPackages.contains(pkg)) {
            				if (!addedPackages.contains(pkg)) {
            					addedPackages.add(pkg);
            					
	                            try {
	                                builder.addDisallowedApplication(pkg);
	                            } catch (PackageManager.NameNotFoundException e) {
	                            }
            				}
            			}
            		}
            	}
            }

            JSONObject json = RemoteConfigManager.fetchRemoteJson("vpn_white_list_config");
            // Needs both the remote JSON and the local "enable_vpn_white_list" preference.
            if (json != null && PrefsStore.getBoolean(vpnService.getApplicationContext(), "enable_vpn_white_list")) {
            	
            	int connectCount = PrefsStore.getInt(vpnService.getApplicationContext(), "visible_connect_count");
            	int appliedTimes = json.optInt("applied_times", 0);
            	
            	// The white list only applies for the first connects
            	if (connectCount > appliedTimes) {
            		// Example: applied_times 3 with connect count 4 returns here, after the remote
            		// bypass packages were already added.
            		return;
            	}
            	
                JSONArray array = json.optJSONArray("pkgs");
                if (array != null) {
                	for (int i = 0; i < array.length(); ++i) {
                        String pkg = array.optString(i);
                        
                        if (TextUtils.isEmpty(pkg)) {
                        	continue ;
                        }
                        
                        if (!userPackages.contains(pkg)) {
                            if (!addedPackages.contains(pkg)) {
                                addedPackages.add(pkg);

                                try {
                                    builder.addDisallowedApplication(pkg);
                                } catch (PackageManager.NameNotFoundException e) {
                                }
                            }
                        }
                    }
                }
            }
		}
	}
}
