/*
 * Runs the client side of an OpenVPN management-interface session over a local socket.
 * openManagementSocket must first bind the listening socket; run then accepts one openvpn
 * connection, closes the listener, and feeds received text through processBuffer and dispatchLine
 * to per-message handlers that answer with management commands, while file descriptors passed as
 * ancillary data are queued for protection. Handlers configure the tunnel builder, answer
 * credential prompts, release holds and track byte counts, and a main-looper Handler runs the
 * delayed hold-release and 40-second reconnect-timeout tasks. State changes reach the service
 * through setState, and a static list of live instances lets disconnect signal every session. When
 * the read loop ends, the finally block cleans up and adjusts the server's stored score.
 */
package com.alroro.lib.net;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alroro.lib.BeanACVpnService;
import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.stat.Conn;
import com.alroro.lib.stat.StatRoomDatabase;
import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.NativeUtils;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.vpn.PrefsStore;
import com.alroro.lib.vpn.RemoteConfig;
import com.alroro.lib.vpn.TrafficStats;
import com.alroro.lib.vpn.VpnServerUtils;
import com.alroro.lib.vpn.VpnState;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenVpnManagementThread implements Runnable {
   private static final FirebaseCrashlytics LOG = FirebaseCrashlytics.getInstance();
   /**
    * Shared by all instances and guarded by synchronizing on itself; run adds and removes the
    * current instance, and disconnect walks the whole list, so one call stops every live session.
    */
   private static final Vector<OpenVpnManagementThread> activeInstances = new Vector<>();
   private BeanACVpnService vpnService;
   private LocalServerSocket serverSocket;
   private LocalSocket bindSocket;
   private LocalSocket clientSocket;
   private OpenVpnServiceProxy vpnBuilder;
   private boolean autoReconnect;
   private StatusListener stateCallback;
   private long startTime;
   private long connectedAt = 0L;
   private BeanVpnServer server;
   private int udpPortPrimary = 0;
   private int udpPortSecondary = 0;
   private int tcpPortPrimary = 0;
   private int tcpPortSecondary = 0;
   /**
    * Descriptors received as ancillary data, in arrival order; each PROTECTFD line or PROTECTFD
    * needok consumes the oldest one.
    */
   private LinkedList<FileDescriptor> pendingFds = new LinkedList<>();
   private long lastHoldTime = 0L;
   private long bytesIn = 0L;
   private long bytesOut = 0L;
   /**
    * Starts at -1 so the first setState call always passes the duplicate check and reaches the
    * callback.
    */
   private AtomicInteger currentState = new AtomicInteger(-1);
   /**
    * Set by disconnect; the finally block in run uses it to skip the faster-server switch, and
    * updateServerScore uses it to skip the short-session penalty.
    */
   private volatile boolean userStopped = false;
   private boolean holdPending = false;
   /**
    * Read by holdReleaseTask at the moment it fires, so clearing it after a HOLD was scheduled
    * still keeps the hold in place until resumeAfterHold or onNetworkChanged releases it.
    */
   private volatile boolean autoReleaseHold = true;
   /**
    * While true, a RECONNECTING state does not tear the tunnel down in setState, and a short
    * session is not penalised in updateServerScore.
    */
   private volatile boolean reconnecting = false;
   /**
    * Bound to the service's main looper, so both delayed tasks run on the main thread, not on the
    * management thread.
    */
   private final Handler mainHandler;
   private long rewardedTimeMillis = 0L;
   private long rewardedTimestamp = 0L;
   /**
    * Posted by scheduleHoldRelease with openvpn's requested wait; it re-checks autoReleaseHold
    * when it runs.
    */
   private Runnable holdReleaseTask = new Runnable() {
      @Override
      public void run() {
         if (OpenVpnManagementThread.this.autoReleaseHold) {
            OpenVpnManagementThread.this.releaseHold();
         }
      }
   };
   /**
    * Armed for 40 seconds whenever a reconnect starts; a CONNECTED state cancels it, otherwise it
    * stops the session as user-stopped and reports state 0.
    */
   private Runnable reconnectTimeoutTask = new Runnable() {
      @Override
      public void run() {
         OpenVpnManagementThread.this.vpnService.vpnEnabled = false;
         OpenVpnManagementThread.this.disconnect(true);
         OpenVpnManagementThread.this.setState(0);
      }
   };

   /**
    * The service is also the status listener. Drop ports are read from remote config once here, so
    * a later config change only applies to a new instance.
    */
   public OpenVpnManagementThread(BeanACVpnService service, OpenVpnServiceProxy proxy, boolean autoReconnect) {
      this.vpnService = service;
      this.stateCallback = service;
      this.vpnBuilder = proxy;
      this.startTime = System.currentTimeMillis();
      BeanVpnAgent agent = BeanVpnAgent.getInstance(this.vpnService);
      this.server = agent.getCurrentServer();
      this.autoReconnect = autoReconnect;
      this.loadDropPorts();
      this.mainHandler = new Handler(this.vpnService.getMainLooper());
   }

   /**
    * Returns true only when the command was written and flushed; a missing socket or any write
    * error yields false without throwing, so callers can keep sending after the peer has gone.
    */
   private boolean writeCommand(String command) {
      try {
         if (this.clientSocket != null && this.clientSocket.getOutputStream() != null) {
            this.clientSocket.getOutputStream().write(command.getBytes());
            this.clientSocket.getOutputStream().flush();
            return true;
         }
      } catch (Throwable ignored) {
      }

      return false;
   }

   /**
    * Called on CONNECTED before connectedAt is updated, so it measures time since the previous
    * CONNECTED: with connectedAt still 0 the elapsed value is huge and the boost runs, while a
    * second CONNECTED within 10 seconds of the last one is skipped. A failed lookup aborts without
    * writing; a new record is seeded from the server's current score.
    */
   private void boostServerScore() {
      long elapsedMillis = System.currentTimeMillis() - this.connectedAt;
      if (elapsedMillis > 10000L) {
         if (this.server != null) {
            StatRoomDatabase db = StatRoomDatabase.getInstance(this.vpnService);
            if (db != null) {
               Conn conn;
               try {
                  conn = db.getConnDao().findConn(this.server.host);
               } catch (Exception e) {
                  return;
               }

               if (conn == null) {
                  conn = new Conn();
                  conn.serverIp = this.server.host;
                  conn.score = this.server.scoreRecord;
               }

               conn.serverAttribute = VpnServerUtils.getServerKey(this.server);
               conn.isChanged = true;
               ++conn.connTimes;
               BeanVpnAgent agent = BeanVpnAgent.getInstance(this.vpnService);
               // The +2 score bonus applies only when the user picked the server manually;
               // auto-selected connections still count a connection.
               if (!agent.isAutoSelect()) {
                  conn.score += 2;
                  this.server.scoreRecord = conn.score;
               }

               try {
                  db.getConnDao().insert(conn);
               } catch (Exception ignored) {
               }
            }
         }
      }
   }

   /**
    * Nulling the field also ends the read loop in run, which checks clientSocket after each read.
    */
   private synchronized void closeClientSocket() {
      try {
         if (this.clientSocket != null && !this.clientSocket.isClosed()) {
            this.clientSocket.close();
         }
      } catch (Exception ignored) {
      }

      this.clientSocket = null;
   }

   private synchronized void closeServerSockets() {
      try {
         if (this.serverSocket != null) {
            this.serverSocket.close();
         }

         if (this.bindSocket != null) {
            this.bindSocket.close();
         }
      } catch (Throwable ignored) {
      }

      this.serverSocket = null;
      this.bindSocket = null;
   }

   /**
    * Expects two-element udp_port and tcp_port arrays; on any parse error the ports already read
    * keep their values and the rest stay 0, e.g. a missing tcp_port leaves both TCP ports at 0.
    */
   private void loadDropPorts() {
      JSONObject config = RemoteConfigManager.fetchRemoteJson("bean_drop_p2p");
      if (config != null) {
         try {
            JSONArray udpArray = config.getJSONArray("udp_port");
            this.udpPortPrimary = udpArray.getInt(0);
            this.udpPortSecondary = udpArray.getInt(1);
            JSONArray tcpArray = config.getJSONArray("tcp_port");
            this.tcpPortPrimary = tcpArray.getInt(0);
            this.tcpPortSecondary = tcpArray.getInt(1);
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Cancels a pending scheduled release so the hold is never released twice. If the last release
    * was under 5 seconds ago, the calling thread blocks for 3 seconds first. After the release it
    * asks for byte counts every 2 seconds, turns on state notifications and sends the four drop
    * ports, for example "drop-ports 0,0,0,0" when no remote config was loaded.
    */
   private void releaseHold() {
      this.mainHandler.removeCallbacks(this.holdReleaseTask);
      long now = System.currentTimeMillis();
      if (now - this.lastHoldTime < 5000L) {
         try {
            Thread.sleep(3000L);
         } catch (InterruptedException ignored) {
         }
      }

      this.holdPending = false;
      this.lastHoldTime = System.currentTimeMillis();
      this.writeCommand("hold release\n");
      this.writeCommand("bytecount 2\n");
      this.writeCommand("state on\n");
      this.writeCommand("drop-ports " + this.udpPortPrimary + "," + this.udpPortSecondary + "," + this.tcpPortPrimary + "," + this.tcpPortSecondary + "\n");
   }

   private void handlePkSign(String command) {
      String signed = requestSignature(command);
      if (signed == null) {
         this.writeCommand("pk-sig\n");
         this.writeCommand("\nEND\n");
         this.disconnect(false);
      } else {
         this.writeCommand("pk-sig\n");
         this.writeCommand(signed);
         this.writeCommand("\nEND\n");
      }
   }

   private static String requestSignature(String command) {
      return null;
   }

   private void handleState(String command) {
      try {
         String[] parts = command.split(",");
         if (parts.length > 1) {
            String state = parts[1];
            int code = -1;
            switch(state) {
               case "CONNECTED":
                  code = 3;
                  break;
               case "RECONNECTING":
                  code = 4;
                  break;
               case "GET_CONFIG":
                  code = 2;
                  break;
               case "AUTH":
                  code = 1;
                  break;
               case "WAIT":
                  code = 0;
                  break;
            }

            switch(code) {
               case 0:
                  this.setState(10);
                  break;
               case 1:
                  this.setState(5);
                  break;
               case 2:
                  this.setState(7);
                  break;
               case 3:
                  this.boostServerScore();
                  this.connectedAt = System.currentTimeMillis();
                  this.setState(8);
                  this.reconnecting = false;
                  this.mainHandler.removeCallbacks(this.reconnectTimeoutTask);
                  break;
               // reconnecting is set before setState(9) so that setState does not disconnect;
               // without autoReconnect, a RECONNECTING after a connection reaches setState with
               // reconnecting false and the tunnel is stopped there.
               case 4:
                  if (this.autoReconnect) {
                     this.reconnecting = true;
                  }

                  this.setState(9);
                  if (this.autoReconnect) {
                     this.mainHandler.removeCallbacks(this.reconnectTimeoutTask);
                     this.mainHandler.postDelayed(this.reconnectTimeoutTask, 40000L);
                  }
                  break;
            }
         }
      } catch (Exception ignored) {
      }

   }

   @Override
   public void run() {
      // States 2 and 3 are reported before the tunnel is set up. serverSocket is set only by
      // openManagementSocket, so if that was not called or failed, accept throws, the outer catch
      // logs it and the finally block runs at once.
      this.setState(2);
      this.rewardedTimeMillis = PrefsStore.getLong(this.vpnService == null ? null : this.vpnService.getApplicationContext(), "rewarded_time_millis");
      this.rewardedTimestamp = PrefsStore.getLong(this.vpnService == null ? null : this.vpnService.getApplicationContext(), "rewarded_timestamp");
      PrefsStore.getBoolean(this.vpnService == null ? null : this.vpnService.getApplicationContext(), "pending_reward");

      try {
         synchronized (activeInstances) {
            activeInstances.add(this);
         }

         this.setState(3);
         byte[] buffer = new byte[2048];
         String pending = "";

         try {
            this.vpnBuilder.establishBlockingTunnel(this.vpnService == null ? null : this.vpnService.getApplicationContext());
         } catch (Throwable e) {
            LOG.log("exception = " + e.toString());
         }

         // Only one client is accepted; the listening sockets are closed right after so no second
         // connection can attach.
         InputStream inStream = (this.clientSocket = this.serverSocket.accept()).getInputStream();
         this.closeServerSockets();
         this.writeCommand("version 2\n");

         while(true) {
            // Each read may carry descriptors; they are queued before the text is parsed so that a
            // PROTECTFD line in the same chunk finds its descriptor.
            int len = inStream.read(buffer);
            if (len == -1 || this.clientSocket == null) {
               break;
            }

            FileDescriptor[] fds = null;

            try {
               fds = this.clientSocket.getAncillaryFileDescriptors();
            } catch (IOException e) {
               StatLogger.error("openvpn", "IOException", e);
            }

            if (fds != null) {
               Collections.addAll(this.pendingFds, fds);
            }

            // Any text after the last newline is kept in pending and prefixed to the next chunk,
            // so lines split across reads are joined.
            pending = this.processBuffer(pending + new String(buffer, 0, len, "UTF-8"));
         }
      } catch (Throwable e) {
         StatLogger.error("openvpn", "unexpected exception", e);
      } finally {
         this.mainHandler.removeCallbacks(this.holdReleaseTask);
         this.mainHandler.removeCallbacks(this.reconnectTimeoutTask);
         this.closeClientSocket();
         this.closeServerSockets();
         // Runs however the loop ended: pending tasks are cancelled, sockets closed, state 0
         // reported and the instance unregistered before scoring.
         this.setState(0);
         TunPacketReader.getInstance().stop();
         synchronized (activeInstances) {
            activeInstances.remove(this);
         }

         // connectedAt stays 0 only if CONNECTED was never seen (or a PROXY request reset it),
         // which is treated as a failed attempt; otherwise the finished session is scored.
         if (this.connectedAt == 0L) {
            if (RemoteConfig.isConnRecordRequired(this.vpnService)) {
               this.recordConnectionFailure();
            }
         } else {
            this.updateServerScore();
         }

         if (!this.userStopped) {
            VpnState.switchToFasterServer(this.vpnService.getApplicationContext(), this.server);
         }

      }

   }

   /**
    * Dispatches each complete line and returns the unfinished tail; e.g. "a\r\nb\nc" dispatches
    * "a" then "b" and returns "c", while "a\n" dispatches "a" and returns "".
    */
   private String processBuffer(String buffer) {
      String remaining = buffer;

      while(true) {
         if (!remaining.contains("\n")) {
            return remaining;
         }

         String[] parts = remaining.split("\\r?\\n", 2);
         this.dispatchLine(parts[0]);
         if (parts.length == 1) {
            remaining = "";
         } else {
            remaining = parts[1];
         }
      }
   }

   private void dispatchLine(String line) {
      StatLogger.debug("openvpn", ">:" + line);
      // Real-time messages look like ">TYPE:payload"; the split keeps colons inside the payload,
      // so ">HOLD:Waiting for hold release:10" gives command "HOLD" and arg "Waiting for hold
      // release:10".
      if (line.startsWith(">") && line.contains(":")) {
         String[] parts = line.split(":", 2);
         String command = parts[0].substring(1);
         String arg = parts[1];
         int action = -1;
         switch(command) {
            case "NEED-OK":
               action = 3;
               break;
            case "INFOMSG":
               action = 9;
               break;
            case "LOG":
               action = 7;
               break;
            case "HOLD":
               action = 2;
               break;
            case "INFO":
               action = 0;
               break;
            case "PROXY":
               action = 6;
               break;
            case "STATE":
               action = 5;
               break;
            case "PK_SIGN":
               action = 8;
               break;
            case "BYTECOUNT":
               action = 4;
               break;
            case "PASSWORD":
               action = 1;
         }

         switch(action) {
            case 0:
            case 7:
               break;
            case 1:
               this.handlePasswordRequest(arg);
               break;
            case 2:
               this.scheduleHoldRelease(arg);
               break;
            case 3:
               this.handleNeedOk(arg);
               break;
            case 4:
               this.handleByteCount(arg);
               break;
            case 5:
               this.handleState(arg);
               break;
            case 6:
               // A proxy query marks a fresh attempt by resetting both timers. Unless the service
               // connected recently or a reconnect is under way, the attempt is stopped as
               // user-stopped instead of answered.
               this.startTime = System.currentTimeMillis();
               this.connectedAt = 0L;
               if (!this.vpnService.isConnectTimeRecent() && !this.reconnecting) {
                  this.vpnService.vpnEnabled = false;
                  this.disconnect(true);
               } else {
                  this.handleProxy(arg);
               }
               break;
            case 8:
               this.handlePkSign(arg);
               break;
            case 9:
               StatLogger.debug("openvpn", "INFOMSG:" + arg);
               break;
            default:
               StatLogger.debug("openvpn", "MGMT: Got unrecognized command" + line);
         }
      } else if (line.startsWith("PROTECTFD: ")) {
         FileDescriptor fd = this.pendingFds.pollFirst();
         if (fd != null) {
            this.protectFd(fd);
         }
      }

   }

   /**
    * Only acts while openvpn is waiting on a hold; marks a reconnect, releases the hold and arms
    * the 40-second timeout.
    */
   public void resumeAfterHold() {
      if (this.holdPending) {
         this.reconnecting = true;
         this.releaseHold();
         this.mainHandler.postDelayed(this.reconnectTimeoutTask, 40000L);
      }

   }

   /**
    * Takes the wait after the last colon-free segment, e.g. "Waiting for hold release:10" posts
    * the release after 10000 ms. A non-numeric wait throws out of the read loop and ends the
    * session. With auto release off, the hold stays until resumeAfterHold or onNetworkChanged.
    */
   private void scheduleHoldRelease(String arg) {
      this.holdPending = true;
      String[] holdParts = arg.split(":");
      int waitSeconds = Integer.parseInt(holdParts[1]);
      if (this.autoReleaseHold) {
         this.mainHandler.postDelayed(this.holdReleaseTask, waitSeconds * 1000);
      }

   }

   /**
    * Penalises a server only when the failed attempt lasted at least 10 seconds since startTime,
    * which is the construction time or the last PROXY request; the score drops by 1 and the
    * connection count rises by 1.
    */
   private void recordConnectionFailure() {
      long elapsedMillis = System.currentTimeMillis() - this.startTime;
      if (elapsedMillis >= 10000L) {
         if (this.server != null) {
            StatRoomDatabase db = StatRoomDatabase.getInstance(this.vpnService);
            if (db != null) {
               Conn conn;
               try {
                  conn = db.getConnDao().findConn(this.server.host);
               } catch (Exception e) {
                  return;
               }

               if (conn == null) {
                  conn = new Conn();
                  conn.serverIp = this.server.host;
                  conn.score = this.server.scoreRecord;
               }

               conn.serverAttribute = VpnServerUtils.getServerKey(this.server);
               conn.isChanged = true;
               ++conn.connTimes;
               --conn.score;
               this.server.scoreRecord = conn.score;
               try {
                  db.getConnDao().insert(conn);
               } catch (Exception ignored) {
               }

            }
         }
      }
   }

   /**
    * Always answers that no proxy is used; the request details are not read.
    */
   private void handleProxy(String proxyCmd) {
      this.writeCommand("proxy NONE\n");
   }

   /**
    * cmd is the name between the first two single quotes. The
    * value is everything after the first colon, so colons inside IPv6 values are kept. Names not
    * listed get no needok reply.
    */
   private void handleNeedOk(String needOk) {
      int nameStart = needOk.indexOf('\'') + 1;
      String cmd = needOk.substring(nameStart, needOk.indexOf('\'', nameStart));
      String[] args = needOk.split(":", 2);
      String ok = args[1];
      String cancel = "cancel";
      int type = -1;
      switch(cmd) {
         case "PROTECTFD":
            type = 0;
            break;
         case "IFCONFIG":
            type = 6;
            break;
         case "ROUTE6":
            type = 5;
            break;
         case "DNSDOMAIN":
            type = 3;
            break;
         case "DNSSERVER":
            type = 1;
            break;
         case "OPENTUN":
            type = 9;
            break;
         case "ROUTE":
            type = 4;
            break;
         case "IFCONFIG6":
            type = 7;
            break;
         case "PERSIST_TUN_ACTION":
            type = 8;
            break;
         case "DNS6SERVER":
            type = 2;
      }

      switch(type) {
         case 0:
            cancel = "ok";
            // Takes the oldest descriptor received with the data; if none is queued, null is
            // passed and protectFd only logs the failure, but the reply is still "ok".
            FileDescriptor fd = this.pendingFds.pollFirst();
            this.protectFd(fd);
            break;
         case 1:
         case 2:
            cancel = "ok";
            this.vpnBuilder.addDnsServer(ok);
            break;
         case 3:
            cancel = "ok";
            this.vpnBuilder.setSearchDomain(ok);
            break;
         case 4:
            cancel = "ok";
            // Five fields pass the fifth as the last argument, three or four pass null, and fewer
            // add no route while still replying "ok".
            String[] splitRoute = ok.split(" ");
            if (splitRoute.length == 5) {
               this.vpnBuilder.addIpv4Route(splitRoute[0], splitRoute[1], splitRoute[2], splitRoute[4]);
            } else if (splitRoute.length >= 3) {
               this.vpnBuilder.addIpv4Route(splitRoute[0], splitRoute[1], splitRoute[2], null);
            }
            break;
         case 5:
            cancel = "ok";
            String[] route6Parts = ok.split(" ");
            this.vpnBuilder.addIpv6Route(route6Parts[0], route6Parts[1]);
            break;
         case 6:
            cancel = "ok";
            String[] ifconfigParts = ok.split(" ");
            int ipv4Length = Integer.parseInt(ifconfigParts[2]);
            this.vpnBuilder.setIpv4Address(ifconfigParts[0], ifconfigParts[1], ipv4Length, ifconfigParts[3]);
            break;
         case 7:
            cancel = "ok";
            String[] ipv6Split = ok.split(" ");
            // The second field is applied as MTU before the first field is set as the IPv6
            // address.
            int mtu = Integer.parseInt(ipv6Split[1]);
            this.vpnBuilder.setMtu(mtu);
            this.vpnBuilder.setIpv6Address(ipv6Split[0]);
            break;
         case 8:
            // The reply word here is whatever the builder returns, not a fixed ok.
            cancel = this.vpnBuilder.getReconnectMode();
            break;
         case 9:
            // On success the reply has already been sent together with the descriptor.
            if (this.sendTunDescriptor(cmd, ok)) {
               return;
            }
            cancel = "cancel";
            break;
         default:
            StatLogger.error("openvpn", "Unkown needok command " + needOk);
            return;
      }

      // Reply format example: "needok 'DNSSERVER' ok".
      String needCall = String.format(Locale.US, "needok '%s' %s\n", cmd, cancel);
      this.writeCommand(needCall);
   }

   // Hands the tun descriptor to openvpn as ancillary data on the management socket.
   private boolean sendTunDescriptor(String msg, String requestedDev) {
      // Only a "tun" device request is served; anything else gets the "cancel" reply from the
      // caller.
      if (!requestedDev.equals("tun")) {
         return false;
      } else {
         ParcelFileDescriptor pfd = this.vpnBuilder.establish();
         if (pfd == null) {
            return false;
         } else {
            int fdint = pfd.getFd();

            try {
               // Wraps the raw descriptor number from the established interface in a
               // FileDescriptor through the hidden setInt$ method so it can be passed as ancillary
               // data.
               Method setInt = FileDescriptor.class.getDeclaredMethod("setInt$", Integer.TYPE);
               FileDescriptor fdToSend = new FileDescriptor();
               setInt.invoke(fdToSend, fdint);
               FileDescriptor[] fds = new FileDescriptor[]{fdToSend};
               // The attached descriptor travels with the next write only; it is cleared
               // afterwards so later commands carry no descriptor, and this process's copy is
               // closed once sent.
               this.clientSocket.setFileDescriptorsForSend(fds);
               String needCall = String.format(Locale.US, "needok '%s' %s\n", msg, "ok");
               this.writeCommand(needCall);
               this.clientSocket.setFileDescriptorsForSend(null);
               pfd.close();
               return true;
            } catch (Exception e) {
               StatLogger.error("openvpn", "Could not send fd over socket", e);
               try {
                  pfd.close();
               } catch (IOException ignored) {
               }
               return false;
            }
         }
      }
   }

   private void handleByteCount(String byteCount) {
      // Stops the tunnel once the rewarded time has run out.
      if (this.rewardedTimestamp > 0L && this.rewardedTimeMillis > 0L && System.currentTimeMillis() - this.rewardedTimestamp > this.rewardedTimeMillis) {
         PrefsStore.putBoolean(this.vpnService == null ? null : this.vpnService.getApplicationContext(), "show_reward_expired", true);
         BeanVpnAgent agent = BeanVpnAgent.getInstance(this.vpnService);
         agent.resetVipServers(true);
         this.disconnect(false);
      } else {
         try {
            // The payload is "in,out" totals, e.g. "12345,6789" stores 12345 in and 6789 out; a
            // payload without a comma throws inside the try and is ignored. Because releaseHold
            // asks for counts every 2 seconds, the reward-expiry check above runs at roughly that
            // rate.
            int commaPos = byteCount.indexOf(',');
            long in = Long.parseLong(byteCount.substring(0, commaPos));
            long out = Long.parseLong(byteCount.substring(commaPos + 1));
            this.bytesIn = in;
            this.bytesOut = out;
            TrafficStats.updateTraffic(in, out);
         } catch (Exception ignored) {
         }

      }
   }

   /**
    * Cancels both timers, clears reconnecting and records who stopped the tunnel, then sends
    * SIGINT to and closes the sockets of every registered instance. The result is from the last
    * instance's write, so it is false when none are registered.
    */
   public boolean disconnect(boolean userStopped) {
      this.mainHandler.removeCallbacks(this.holdReleaseTask);
      this.mainHandler.removeCallbacks(this.reconnectTimeoutTask);
      boolean result = false;
      this.reconnecting = false;
      this.userStopped = userStopped;
      synchronized (activeInstances) {
         for (OpenVpnManagementThread instance : activeInstances) {
            result = instance.writeCommand("signal SIGINT\n");
            instance.closeClientSocket();
            instance.closeServerSockets();
         }
      }

      return result;
   }

   /**
    * Marks a reconnect so the coming RECONNECTING state does not stop the tunnel.
    */
   public void restart() {
      this.reconnecting = true;
      this.sendSignalUsr1();
   }

   /**
    * While openvpn waits on a hold no signal is sent; a pending automatic release is still
    * cancelled, so the hold then stays until released explicitly.
    */
   private void sendSignalUsr1() {
      this.mainHandler.removeCallbacks(this.holdReleaseTask);
      if (!this.holdPending) {
         this.writeCommand("signal SIGUSR1\n");
      }

   }

   public void setAutoReleaseHold(boolean autoReleaseHold) {
      this.autoReleaseHold = autoReleaseHold;
   }

   /**
    * Repeated values are ignored. State 9 after a connection, outside a planned reconnect,
    * disables the VPN and stops the tunnel before the new state is stored. State 9 is only
    * forwarded to the listener while auto release is on, and listener errors are swallowed.
    */
   private void setState(int state) {
      if (this.currentState.get() != state) {
         if (state == 9 && this.connectedAt > 0L && !this.reconnecting) {
            this.vpnService.vpnEnabled = false;
            JSONObject config = RemoteConfigManager.fetchRemoteJson("ping_config");
            // The reconnect settings are read here but do not change the outcome.
            if (config != null && config.optBoolean("reconnect", false) && NetworkUtils.isNetworkAvailable(this.vpnService)) {
               int maxMinutes = config.optInt("minutes_disable_reconnect", 60);
               boolean isRewardedUser = config.optBoolean("vip_always_reconnect", true);
               long uptimeMillis = System.currentTimeMillis() - this.connectedAt;
               long uptimeMinutes = uptimeMillis / 1000L / 60L;
            }

            this.disconnect(false);
         }

         this.currentState.set(state);
         if (this.stateCallback != null) {
            try {
               if (state != 9 || this.autoReleaseHold) {
                  this.stateCallback.onStatus("ov", state);
               }
            } catch (Exception ignored) {
            }
         }

      }
   }

   /**
    * Scores a finished session: over 10 minutes gives +2, over 5 minutes +1, and under 2 minutes
    * -1 unless the user stopped it or a reconnect was under way; more than 2097152 bytes in total
    * adds +1. Example: 7 minutes and 3 MB gives +2; 90 seconds and 1 MB, not user-stopped, gives
    * -1. A zero delta writes nothing.
    */
   private void updateServerScore() {
      if (this.server != null) {
         StatRoomDatabase db = StatRoomDatabase.getInstance(this.vpnService);
         if (db != null) {
            long elapsed = System.currentTimeMillis() - this.connectedAt;
            int delta = 0;
            if (elapsed > 600000L) {
               delta += 2;
            } else if (elapsed > 300000L) {
               delta += 1;
            } else if (elapsed < 120000L && !this.userStopped && !this.reconnecting) {
               delta -= 1;
            }

            long totalBytes = this.bytesIn + this.bytesOut;
            if (totalBytes > 2097152L) {
               delta += 1;
            }

            if (delta != 0) {
               Conn conn;
               try {
                  conn = db.getConnDao().findConn(this.server.host);
               } catch (Exception e) {
                  return;
               }

               if (conn == null) {
                  conn = new Conn();
                  conn.serverIp = this.server.host;
                  conn.score = this.server.scoreRecord;
               }

               conn.serverAttribute = VpnServerUtils.getServerKey(this.server);
               conn.isChanged = true;
               conn.score += delta;
               this.server.scoreRecord = conn.score;
               try {
                  db.getConnDao().insert(conn);
               } catch (Exception ignored) {
               }

            }
         }
      }
   }

   /**
    * Reads the raw descriptor number through the hidden getInt$ method, passes it to the service's
    * protect, then closes this process's copy, through Os.close on Lollipop and later or a native
    * close before that. Any failure, including a null descriptor, is only logged.
    */
   private void protectFd(FileDescriptor fdToProtect) {
      try {
         Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
         int fdint = (Integer)getInt.invoke(fdToProtect);
         this.vpnService.protect(fdint);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
               Os.close(fdToProtect);
            } catch (Throwable e) {
               LOG.log("exception = " + e.toString());
            }
         } else {
            NativeUtils.jniclose(fdint);
         }
      } catch (Throwable e) {
         StatLogger.debug("openvpn", "Failed to retrieve fd from socket " + fdToProtect + ":" + e);
      }

   }

   /**
    * Escapes backslashes, quotes and newlines, then wraps in quotes when anything was escaped or
    * the value has a space, '#', ';' or is empty; e.g. pa ss becomes "pa ss", a"b becomes "a\"b",
    * and null becomes an empty string.
    */
   private static String quoteArgument(String input) {
      if (input == null) {
         return "";
      } else {
         String escaped = input.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
         if (!escaped.equals(input) || escaped.contains(" ") || escaped.contains("#") || escaped.contains(";") || escaped.equals("")) {
            escaped = "\"" + escaped + "\"";
         }

         return escaped;
      }
   }

   /**
    * Reports the failure with the current state and the text "AUTH:" plus type and detail, then
    * stops the tunnel as not user-stopped.
    */
   private void handleAuthFailure(String authType, String detail) {
      if (this.stateCallback != null) {
         this.stateCallback.onStatusDetail("ov", this.currentState.get(), "AUTH:" + authType + detail);
      }

      this.disconnect(false);
   }

   private void handlePasswordRequest(String cmd) {
      String type;
      try {
         // Auth-token pushes need no reply. The type is the text between the first two quotes,
         // e.g. "Need 'Auth' username/password" gives "Auth"; a message without quotes throws
         // StringIndexOutOfBoundsException and is dropped.
         if (cmd.startsWith("Auth-Token:")) {
            return;
         }

         int start = cmd.indexOf('\'') + 1;
         int end = cmd.indexOf('\'', start);
         type = cmd.substring(start, end);
         if (cmd.startsWith("Verification Failed")) {
            this.handleAuthFailure(type, cmd.substring(end + 1));

            // Reads the number between "['" and "']", e.g. "Verification Failed: 'Auth' ['2001']"
            // gives 2001; any parse failure leaves 0, which matches no special handling.
            int reasonCode = 0;
            try {
               int errStart = cmd.indexOf("['") + 2;
               int errEnd = cmd.indexOf("']");
               reasonCode = Integer.valueOf(cmd.substring(errStart, errEnd));
            } catch (Exception ignored) {
            }

            if (reasonCode == 2001) {
               if (this.rewardedTimestamp > 0L && this.rewardedTimeMillis > 0L) {
                  PrefsStore.putBoolean(this.vpnService == null ? null : this.vpnService.getApplicationContext(), "show_reward_expired", true);
               }

               PrefsStore.clearServerTimestamps(this.vpnService == null ? null : this.vpnService.getApplicationContext());
               PrefsStore.putInt(this.vpnService == null ? null : this.vpnService.getApplicationContext(), "update_user_info_time", 0);
               BeanVpnAgent agent = BeanVpnAgent.getInstance(this.vpnService);
               agent.resetVipServers(true);
            }

            return;
         }
      } catch (StringIndexOutOfBoundsException e) {
         return;
      }

      String username = VpnServerUtils.getVpnAccount(this.vpnService);
      // For a user with a positive id and a non-empty connection id, the account becomes connId +
      // "_" + account.
      if (VpnState.currentUser != null && VpnState.currentUser.userId > 0) {
         BeanVpnAgent agentForPrefix = BeanVpnAgent.getInstance(this.vpnService);
         String connId = agentForPrefix.getConnId();
         if (!TextUtils.isEmpty(connId)) {
            username = connId + "_" + username;
         }
      }

      if (type.equals("Private Key")) {
         this.writeCommand(String.format(Locale.US, "password '%s' %s\n", type, quoteArgument(username)));
      } else if (type.equals("Auth")) {
         this.writeCommand(String.format(Locale.US, "username '%s' %s\n", type, quoteArgument(username)));
         String pw = VpnServerUtils.getVpnPassword(this.vpnService);
         this.writeCommand(String.format(Locale.US, "password '%s' %s\n", type, quoteArgument(pw)));
      } else {
         // Other credential types are only logged; openvpn receives no reply for them.
         StatLogger.warn("openvpn", String.format(Locale.US, "Openvpn requires Authentication type '%s' but no password/key information available", type));
      }

   }

   /**
    * If openvpn is held, releasing the hold replaces the network-change command; either way
    * reconnecting is set and the 40-second timeout is re-armed from now.
    */
   public void onNetworkChanged(boolean sameNetwork) {
      this.reconnecting = true;
      if (this.holdPending) {
         this.releaseHold();
      } else if (sameNetwork) {
         this.writeCommand("network-change samenetwork\n");
      } else {
         this.writeCommand("network-change\n");
      }

      this.mainHandler.removeCallbacks(this.reconnectTimeoutTask);
      this.mainHandler.postDelayed(this.reconnectTimeoutTask, 40000L);
   }

   public boolean openManagementSocket() {
      // Binds a filesystem-namespace socket in the cache directory, retrying up to 8 times 300 ms
      // apart when bind fails, then wraps the bound descriptor in the LocalServerSocket that run
      // accepts on. Returns false, leaving serverSocket null, if binding or wrapping fails.
      String addr = this.vpnService.getCacheDir().getAbsolutePath() + "/mgmtsocket";
      this.bindSocket = new LocalSocket();

      int i;
      for(i = 8; i > 0 && this.bindSocket != null && !this.bindSocket.isBound(); --i) {
         try {
            this.bindSocket.bind(new LocalSocketAddress(addr, LocalSocketAddress.Namespace.FILESYSTEM));
         } catch (IOException e) {
            try {
               Thread.sleep(300L);
            } catch (InterruptedException ignored) {
            }
         }
      }

      if (this.bindSocket == null || !this.bindSocket.isBound()) {
         StatLogger.warn("openvpn", "Management server socket unbound");
         return false;
      } else {
         try {
            this.bindSocket.setSoTimeout(5000);
            this.serverSocket = new LocalServerSocket(this.bindSocket.getFileDescriptor());
            return true;
         } catch (Throwable e) {
            return false;
         }
      }
   }
}
