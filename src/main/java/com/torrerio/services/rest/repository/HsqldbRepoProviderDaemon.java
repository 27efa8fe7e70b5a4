/*
 * Runs an HSQLDB network server on one port, serving smcaches from today's dated directory and
 * smcaches_previous from yesterday's. A single daemon-thread scheduler restarts the server at each
 * local midnight and then empties older dated directories. start brings the server up first and
 * creates the scheduler only if that succeeds; stop shuts down both. Each database path is
 * tmpResources/hsqldb/<day>/smcaches under outputPath, or under the JVM temp directory when no
 * path is given, so every restart moves both databases forward one day.
 */
package com.torrerio.services.rest.repository;

import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.Tool;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.hsqldb.Database;
import org.hsqldb.server.Server;
import org.hsqldb.server.ServerConstants;
import org.slf4j.cal10n.LocLogger;

public class HsqldbRepoProviderDaemon {
	private static final LocLogger logger = LogUtil.getLocLogger(HsqldbRepoProvider.class);
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd");
	
	private int port;
	private boolean running;
	private Server server;
	private ExecutorFactory executorFactory;
	private ScheduledExecutorService scheduler;
	private String outputPath;
	private PrintWriter logWriter;
	
	public HsqldbRepoProviderDaemon(int port) {
		this(port,null);
	}
	public HsqldbRepoProviderDaemon(int port,String outputpath) {
		this.port = port;
		// One trailing separator is dropped so later path joins do not double it, e.g. /data/
		// becomes /data.
		if(!StringUtils.isEmpty(outputpath) && (outputpath.endsWith("/") ||(outputpath.endsWith(File.separator)))){
			outputpath = outputpath.substring(0, outputpath.length()-1);
		}
		this.outputPath = outputpath;
		this.executorFactory = new ExecutorFactory() {			
			@Override
			public ScheduledExecutorService newSingleThreadScheduledExecutor() {
				// Daemon thread, so the scheduler does not keep the JVM alive.
				return Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {					
					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r);
						thread.setDaemon(true);
						thread.setName("HsqldbRepoDaemon");
						return thread;
					}
				});
			}
		};
	}
	
	/**
	 * Does nothing while already running; returns false without scheduling anything if the server
	 * does not come online.
	 */
	public boolean start() {
		if (running) {
			return true;
		}
		if (!startServer()) {
			return false;
		}
		if (scheduler == null) {
			startDaemon();
		}
		return true;
	}

	public void stop() {
		if (!running && scheduler == null) {
			return;
		}
		shutdownServer();
		stopDaemon();
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	protected void setExecutorFactory(ExecutorFactory executorFactory){
		this.executorFactory = executorFactory;
	}
	
	protected void startDaemon() {
		scheduler = createScheduler();
		// The catch-all keeps the schedule alive, because an exception escaping a fixed-rate task
		// cancels all later runs. The first run is at the next midnight, then every 86,400
		// seconds.
		scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					restartServer();
					cleanExpireDBDataDir();
				} catch (Exception e) {
					logger.debug("HsqldbRepoProviderDaemon.restartServer.exception", e);						
				}
			}
		}, initialDelay(), 60 * 60 * 24, TimeUnit.SECONDS);
	}	
	
	protected void stopDaemon(){
		scheduler.shutdownNow();
		scheduler = null;
	}
	
	protected void cleanExpireDBDataDir(){
		final String today = dateString(new Date());
		final String yesterday = dateString(yesterday());
		// Empties every subdirectory of the hsqldb root except today's and yesterday's.
		// cleanDirectory deletes contents but leaves the directory itself, and a failure on one
		// directory is ignored so the rest are still cleaned.
		File[] dirs = new File(tmpResourcesDir()).listFiles(new FileFilter() {			
			@Override
			public boolean accept(File file) {
				if (!file.isDirectory()) {
					return false;
				}
				if (file.getName().equals(today)) {
					return false;
				}
				if (file.getName().equals(yesterday)) {
					return false;
				}
				return true;
			}
		});
		for(File f : dirs){
			try{
				FileUtils.cleanDirectory(f);
			}catch (IOException e) {
				
			}
		}		
	}
	
	protected void restartServer() {
		shutdownServer();
		startServer();
	}
	
	/**
	 * Seconds until the next midnight, e.g. at 10:15:20 it returns 40 + 44*60 + 13*3600 = 49480,
	 * which is 13 h 44 min 40 s.
	 */
	protected long initialDelay() {
		GregorianCalendar calendar = new GregorianCalendar();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);// 获取分钟信息 
		int second = calendar.get(Calendar.SECOND);// 获取秒钟信息
		return (60 - second) + (60 - minute - 1) * 60
				+ (24 - hour - 1) * 60 * 60;
	}

	protected boolean startServer() {
		// A new Server is built on each start so the database paths are recomputed for the current
		// day.
		server = new Server();
		logWriter = createLogWriter();
		// When the log file cannot be opened, the server's own writers are left in place.
		if(logWriter != null){
			server.setLogWriter(logWriter);
			server.setErrWriter(logWriter);
		}
		server.setDaemon(true);
		server.setPort(port);
		server.setDatabaseName(0, "smcaches");
		server.setDatabasePath(0, dbPathOfToday());
		server.setDatabaseName(1, "smcaches_previous");
		server.setDatabasePath(1, dbPathOfYesterday());

		// No system exit and no automatic restart, so the daily shutdown leaves the JVM running
		// and leaves restart timing to the scheduler.
		server.setRestartOnShutdown(false);
		server.setNoSystemExit(true);
		server.setSilent(true);
		// start() 返回启动前的状态，启动是否成功看启动后的状态
		running = (server.start() == ServerConstants.SERVER_STATE_SHUTDOWN && server.getState() == ServerConstants.SERVER_STATE_ONLINE);
		return running;
	}

	private PrintWriter createLogWriter() {
		final File logFile = new File(Tool.getApplicationPath("../../logs/hsqldb.log"));
		if(!logFile.getParentFile().exists()){
			logFile.getParentFile().mkdirs();
		}
		try{
			return new PrintWriter(logFile);
		}catch (FileNotFoundException e) {
			return null;
		}
	}


	protected String dbPathOfToday() {
		return buildDbPath(dateString(new Date()));
	}

	protected String dbPathOfYesterday() {
		return buildDbPath(dateString(yesterday()));
	}

	protected Date yesterday() {
		return DateUtils.addDays(new Date(), -1);
	}

	protected String tmpResourcesDir() {
		String tmpDir = StringUtils.isEmpty(outputPath)? SystemUtils.getJavaIoTmpDir().getAbsolutePath() : outputPath;
		return new StringBuffer(tmpDir).append(File.separator)
				.append("tmpResources").append(File.separator).append("hsqldb")
				.toString();
	}

	private String buildDbPath(String dateString) {
		return new StringBuffer(tmpResourcesDir()).append(File.separator)
				.append(dateString).append(File.separator).append("smcaches")
				.toString();
	}

	/**
	 * Directory names follow yyyy_MM_dd, so the cleanup compares them with today's and yesterday's
	 * names as plain strings.
	 */
	protected String dateString(Date date) {
		return dateFormat.format(date);
	}

	private ScheduledExecutorService createScheduler() {
		return executorFactory.newSingleThreadScheduledExecutor();
	}

	private void shutdownServer() {
		// Closes the served databases in normal mode before the server reference and log writer
		// are released.
		server.shutdownWithCatalogs(Database.CLOSEMODE_NORMAL);
		server = null;
		if (logWriter != null) {
			logWriter.close();
			logWriter = null;
		}
	}	

	interface ExecutorFactory {
		ScheduledExecutorService newSingleThreadScheduledExecutor();
	}
	
}
