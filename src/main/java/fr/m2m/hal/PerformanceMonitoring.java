/*
 * Collects performance measurements for a running program: per-method execution times from hooks
 * that Javassist inserts into chosen methods, plus CPU load, JVM heap and non-heap memory use, and
 * acquisition ring-buffer fill, each sampled once a second by a background thread. decorateClass
 * edits method bytecode in a shared ClassPool, and commitAllClassDecoration loads the edited
 * classes. The inserted code calls startProbeCPUTime and stopProbeCPUTime on the static INSTANCE,
 * which keys timing probes by a signature string. start and stop run the three sampling probes and
 * switch the timing probes on and off, and stop stores each sampling probe as its result.
 * exportToCSV, printStat and logPmResultsForSdt then read those results and the timing probes.
 */
package fr.m2m.hal;

import fr.hcm.client.services.debug.IHCMDebug;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

public class PerformanceMonitoring implements IPerformanceMonitoring
{

	///////////////////////////////////////////////////////////////////////
	// private fields
	///////////////////////////////////////////////////////////////////////

	private final Map< String, IProbeCPUTime> probeCPUTimeMap			= new HashMap<>();

	/**
	 * Each sampling probe is created on the first start() and reused afterwards. Its paired result
	 * field stays null until stop(), then refers to the same object, since each probe implements
	 * its own result interface.
	 */
	private IProbeCPULoad						probeCPULoad			= null;
	private IProbeCPULoadResult					probeCPULoadResult		= null;
	private IProbeMemoryLoad					probeMemoryLoad			= null;
	private IProbeMemoryLoadResult				probeMemoryLoadResult	= null;
	private ProbeRingBufferLoad					probeRingBufferLoad		= null;
	private IProbeRingBufferLoadResult			probeRingBufferLoadResult= null;

	/**
	 * Source of the readings taken by the CPU load sampling thread.
	 */
	private final IHCMDebug							hcmDebug;
	/**
	 * Passed on to the ring buffer probe, which polls it for recording state and frame counts.
	 */
	private final IAcquisitionEngine				acquisitionEngine;
	/**
	 * Created on first use by getPmLogger.
	 */
	private Logger			pmLogger	= null;

	///////////////////////////////////////////////////////////////////////
	// public static fields
	///////////////////////////////////////////////////////////////////////

	public static PerformanceMonitoring INSTANCE = null;


	///////////////////////////////////////////////////////////////////////
	// ctors
	///////////////////////////////////////////////////////////////////////

	public PerformanceMonitoring( 	final IHCMDebug hcmDebug,
									final IAcquisitionEngine acquisitionEngine)
	{
		this.hcmDebug			= hcmDebug;
		this.acquisitionEngine	= acquisitionEngine;

		// The instrumented methods reach this object only through this static field. An instance
		// must therefore exist before any decorated method runs, otherwise the inserted hook code
		// fails with a NullPointerException. A later instance replaces this one for all hooks.
		INSTANCE = this;
	}

	///////////////////////////////////////////////////////////////////////
	// decoration methods
	///////////////////////////////////////////////////////////////////////

	private final ClassPool CLASS_POOL	= ClassPool.getDefault();
	/**
	 * Classes edited but not yet loaded, keyed by class name. This lets several methods of one
	 * class be edited on one CtClass and loaded together, since commitAllClassDecoration turns
	 * each class into a loaded class once.
	 */
	private final Map<String, CtClass>							decorateClasses	= new HashMap<>();


	/** Ajoute une redéfinition d'entité java pour la mesure de performance.
	 * La décoration prendra effet à l'appel de la méthode commitAllClassDecoration().
	 * @param className			Nom de la classe (ex: fr.cea.impact.moteur.scheduler.SequenceAcquisition)
	 * @param methodName		Nom de la méthode (ex: close)
	 * @param params			Classe des paramètres de la méthode (ex: {java.lang.Boolean} ).
	 */
	public void decorateClass(	final String className,
								final String methodName,
								final Class<?>[] params )
	{
		try
		{
			// Builds the bracketed part of the probe name. For params {java.lang.Boolean} it
			// becomes " java.lang.Boolean,". For null or an empty array it stays empty, which
			// gives names such as "...SequenceAcquisition.run []" that logPmResultsForSdt looks
			// for.
			String methodDescription = "";
			CtClass[] ctParams = null;
			if ( params != null )
			{
				ctParams = new CtClass[params.length];
				for ( int i = 0; i < params.length; i++ )
				{
					// Parameter types are resolved through the same pool so that getDeclaredMethod
					// can pick the overload by its exact parameter list.
					ctParams[i] = CLASS_POOL.get( params[i].getName() );
					methodDescription += " " + params[i].getName() + ',';
				}
			}

			// on récupère la classe à redéfinir
			// soit dans notre registre s'il y en a déjà une en cours d'édition
			// soit de notre classpool maison JAVASSIST si besoin de la créer
			CtClass classToChange = decorateClasses.get( className );
			if ( classToChange == null )
			{
				classToChange = CLASS_POOL.get( className );
				decorateClasses.put(className, classToChange);
			}

			// on récupère la méthode à redéfinir
			final CtMethod m = classToChange.getDeclaredMethod( methodName, ctParams );

			// et on ajoute les 'hooks' avant et après l'appel
			final String pre = String.format("fr.m2m.hal.PerformanceMonitoring.INSTANCE.startProbeCPUTime(\"%s.%s [%s]\");", className, methodName, methodDescription);
			// Pre and post use the identical name string, so start and stop reach the same probe
			// in probeCPUTimeMap. Javassist's single-argument insertAfter runs only on normal
			// return, so a call that throws leaves its probe started and adds no time.
			final String post = String.format("fr.m2m.hal.PerformanceMonitoring.INSTANCE.stopProbeCPUTime(\"%s.%s [%s]\");", className, methodName, methodDescription);
			m.insertBefore(pre);
			m.insertAfter( post );

		}
		catch (final Throwable t)
		{
			// Any Javassist failure, such as an unknown class, method or parameter type, is
			// rethrown unchecked, so one bad entry stops the caller.
			throw new RuntimeException(t);
		}
	}


	/** Technique de redéfinition de l'existent par Javassist :
	 * on ajoute directement des appels aux sondes d'enregistreurs
	 * de la performance à chaque appel de (presque) toutes les méthodes.
	 * Bon, ça entraîne une certaine surcharge en temps d'exécution,
	 * Je ne vous le cache pas ...
	 */
	public void commitAllClassDecoration()
	{
		try
		{
			for ( final CtClass ctc : decorateClasses.values() )
			{

				// on retire la classe du pool avant de la charger
				ctc.detach();

				// toClass defines the edited bytecode in a class loader; this must happen before
				// the JVM has loaded the original class, so commit has to run before the decorated
				// classes are first used.
				ctc.toClass();
			}
			// Emptying the registry means a later decorateClass for the same name starts from a
			// CtClass fetched anew from the pool.
			decorateClasses.clear();
		}
		catch (final Throwable t)
		{
			throw new RuntimeException(t);
		}
	}


	///////////////////////////////////////////////////////////////////////
	// service methods
	///////////////////////////////////////////////////////////////////////

	/** Vrai si pm a été démarré.
	 */
	private boolean monitoringStarted = false;

	@Override
	public void start()
	{
		// The guard keeps the sampling probes from being started twice, since each probe's own
		// start throws if it is already running.
		if ( monitoringStarted )
			return;

		startProbeCPULoad();
		startProbeMemoryLoad();
		startProbeRingBufferLoad();
		// Only timing probes that already exist are enabled here. A probe first created by
		// startProbeCPUTime after this point starts disabled and records nothing until start runs
		// again after a stop.
		probeCPUTimeMap.values().forEach(probe -> probe.enable( true ));

		monitoringStarted = true;
	}

	@Override
	public void stop()
	{
		if ( !monitoringStarted )
			return;

		// Each stopProbe call joins its sampling thread, which can wait about a second, and stores
		// the probe as its result for the reporting methods.
		stopProbeCPULoad();
		stopProbeMemoryLoad();
		stopProbeRingBufferLoad();
		// Disabling turns later hook calls into no-ops while keeping the counters for the reports.
		probeCPUTimeMap.values().forEach(probe -> probe.enable( false ));

		monitoringStarted = false;
	}


	@Override
	public void reset()
	{
		// Clears collected data but leaves the result fields and monitoringStarted unchanged.
		// ProbeCPUTime.reset also disables each timing probe, so a reset during monitoring
		// enables them again.
		if ( probeCPULoad != null )
			probeCPULoad.reset();
		if ( probeMemoryLoad != null )
			probeMemoryLoad.reset();
		if ( probeRingBufferLoad != null )
			probeRingBufferLoad.reset();
		probeCPUTimeMap.values().forEach(probe -> { probe.reset(); probe.enable( monitoringStarted ); });
	}


	///////////////////////////////////////////////////////////////////////
	// probes
	///////////////////////////////////////////////////////////////////////

	// ProbeCPULoad

		private double getCPULoad()
		{
			// Called on the CPU load probe's sampling thread, not on the caller's thread.
			return hcmDebug.getCPULoad();
		}


	// ProbeTemporalisation

		public void startProbeCPUTime( final String probeName )
		{
			// Runs from the code inserted at the entry of each decorated method, once per call.
			final IProbeCPUTime probe = getProbeCPUTime( probeName );
			probe.start();
		}


		private IProbeCPUTime getProbeCPUTime( final String probeName )
		{
			// Lazily creates one probe per distinct name, so every call of one decorated signature
			// accumulates into a single probe.
			IProbeCPUTime probe = probeCPUTimeMap.get( probeName );
			if ( probe == null )
			{
				probe = new ProbeCPUTime( probeName );
				probeCPUTimeMap.put( probeName, probe );
			}
			return probe;
		}


		public void stopProbeCPUTime( final String probeName )
		{
			// Uses the same lookup, so a stop with no earlier start creates a probe whose stop
			// adds nothing because it was never started.
			final IProbeCPUTime probe = getProbeCPUTime(probeName);
			probe.stop();
		}


	public void logPmResultsForSdt()
	{
		// CPU LOAD

			if ( probeCPULoadResult != null )
			{
				// The value is passed as the log record's parameter rather than concatenated into
				// the message text.
				getPmLogger().log(Level.INFO, "CPU_AVG", (probeCPULoadResult.getCPULoadAvg()) );
			}
			else
			{
				// -1 marks that no stop has produced a CPU load result yet.
				getPmLogger().log(Level.INFO, "CPU_AVG", -1 );
			}


			// RING BUFFER LOAD

			if ( probeRingBufferLoadResult != null )
			{
				// Turns the average number of available frames into a percent of the maximum: an
				// average of 12.5 with a maximum of 50 logs 25.0. If recording was never seen, the
				// average is 0 and the maximum still -1, giving -0.0.
				getPmLogger().log(Level.INFO, "RINGBUFFER_AVG", (probeRingBufferLoadResult.getRingBufferLoadAvg() * 100 / probeRingBufferLoadResult.getFrameCountMax())  );
			}
			else
			{
				getPmLogger().log(Level.INFO, "RINGBUFFER_AVG", -1 );
			}


		// TEMP VALUES (RUN AND BUILD IMAGE)

			probeCPUTimeMap.values().forEach(probe ->
			{
				// Matches the exact name decorateClass builds for a method with no parameters. If
				// that method was not decorated, or was decorated with parameters, nothing is
				// logged.
				if ( probe.getName().equals("fr.cea.impact.moteur.scheduler.SequenceAcquisition.run []")  )
					{
						getPmLogger().log(Level.INFO, "RUN_AVG",  (probe.getCallTimeAvg()) );
					}
				});

			probeCPUTimeMap.values().forEach(probe ->
			{
				if ( probe.getName().equals("fr.cea.impact.moteur.scheduler.SequenceAcquisition.buildImages []")  )
					{
						getPmLogger().log(Level.INFO, "BUILDIMAGES_AVG",  (probe.getCallTimeAvg()) );
					}
				});
	}

	// export to CSV

		public void exportToCSV( final File csvFile )
		{
			// Locale.ENGLISH fixes '.' as the decimal separator, and "0.###" keeps at most three
			// decimals without trailing zeros: 12.34567 becomes "12.346" and 4.0 becomes "4".
			final DecimalFormat DEFAULT_FORMAT = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.ENGLISH) );
			final String COLUMN_SEPARATOR = ";";
			final String ROW_SEPARATOR = "\n";
			// The writer replaces any existing file and is closed by try-with-resources even when
			// a write fails.
			try ( final FileWriter writer = new FileWriter(csvFile) )
			{
				// first row
				writer.write("Capture Performance Monitoring Results:");
				writer.write(COLUMN_SEPARATOR);
				writer.write("Version");
				writer.write(COLUMN_SEPARATOR);
				writer.write("1");
				writer.write(ROW_SEPARATOR);


				// CPU LOAD

				if ( probeCPULoadResult != null )
				{
					writer.write("CPU Load AVG (%)");
					writer.write(COLUMN_SEPARATOR);
					writer.write( DEFAULT_FORMAT.format(probeCPULoadResult.getCPULoadAvg()) );
					writer.write(ROW_SEPARATOR);

					// Besides writing the file, the CPU and ring buffer sections also log their
					// averages, as logPmResultsForSdt does.
					getPmLogger().log(Level.INFO, "CPU_AVG", (probeCPULoadResult.getCPULoadAvg()) );

					writer.write("CPU Load (%)");
					writer.write(COLUMN_SEPARATOR);
					// A measure row puts every sample on one line, each followed by a separator,
					// so the row ends with a trailing ';'.
					for ( final Double value : probeCPULoadResult.getAllMeasures() )
					{
						writer.write( DEFAULT_FORMAT.format(value) );
						writer.write(COLUMN_SEPARATOR);
					}
					writer.write(ROW_SEPARATOR);
				}


				// RAM LOAD

				if ( probeMemoryLoadResult != null )
				{
					writer.write("RAM Load AVG Heap (Mo)");
					writer.write(COLUMN_SEPARATOR);
					// Byte counts are divided by 1,000,000 to get decimal megabytes: 52,428,800
					// bytes is written as 52.429.
					writer.write( DEFAULT_FORMAT.format(probeMemoryLoadResult.getMemoryLoadHeapAvg() / 1_000_000.) );
					writer.write(ROW_SEPARATOR);
					writer.write("RAM Load AVG NoHeap (Mo)");
					writer.write(COLUMN_SEPARATOR);
					writer.write( DEFAULT_FORMAT.format(probeMemoryLoadResult.getMemoryLoadNoHeapAvg() / 1_000_000.) );
					writer.write(ROW_SEPARATOR);
					writer.write("RAM Load Heap (Mo)");
					writer.write(COLUMN_SEPARATOR);
					for ( final Long value : probeMemoryLoadResult.getMemoryLoadHeapMeasures() )
					{
						writer.write( DEFAULT_FORMAT.format(value / 1_000_000.) );
						writer.write(COLUMN_SEPARATOR);
					}
					writer.write(ROW_SEPARATOR);
					writer.write("RAM Load NoHeap (Mo)");
					writer.write(COLUMN_SEPARATOR);
					for ( final Long value : probeMemoryLoadResult.getMemoryLoadNoHeapMeasures() )
					{
						writer.write( DEFAULT_FORMAT.format(value / 1_000_000.) );
						writer.write(COLUMN_SEPARATOR);
					}
					writer.write(ROW_SEPARATOR);
				}

				// RING BUFFER LOAD

				if ( probeRingBufferLoadResult != null )
				{
					writer.write("Ring Buffer Load AVG (%)");
					writer.write(COLUMN_SEPARATOR);
					writer.write( DEFAULT_FORMAT.format(probeRingBufferLoadResult.getRingBufferLoadAvg() * 100./probeRingBufferLoadResult.getFrameCountMax()) );
					getPmLogger().log(Level.INFO, "RINGBUFFER_AVG", (probeRingBufferLoadResult.getRingBufferLoadAvg() * 100. / probeRingBufferLoadResult.getFrameCountMax()) );
					writer.write(ROW_SEPARATOR);
					writer.write("Ring Buffer Load (%)");
					writer.write(COLUMN_SEPARATOR);
					for ( final Integer value : probeRingBufferLoadResult.getAllMeasures() )
					{
						// Multiplying by 100. rather than 100 makes the division floating point: a
						// sample of 7 with a maximum of 40 gives 17.5, not 17.
						writer.write( DEFAULT_FORMAT.format(value * 100./probeRingBufferLoadResult.getFrameCountMax()) );
						writer.write(COLUMN_SEPARATOR);
					}
					writer.write(ROW_SEPARATOR);
				}


				// CPU TIME

					// COLUMN HEADER
						writer.write("Methods call stats:");
							writer.write(ROW_SEPARATOR);
							writer.write("Probe name");
							writer.write(COLUMN_SEPARATOR);
							writer.write("Call count");
							writer.write(COLUMN_SEPARATOR);
							writer.write("Total call time (ms)");
							writer.write(COLUMN_SEPARATOR);
							writer.write("Call time AVG (ms)");
							writer.write(COLUMN_SEPARATOR);
							writer.write("Call time MAX (ms)");
							writer.write(COLUMN_SEPARATOR);
							writer.write("Call time MAX AVG (ms)");
							writer.write(COLUMN_SEPARATOR);
							writer.write("Call time MAX AVG count");
							writer.write(ROW_SEPARATOR);

					// CPU TIME BODY
					probeCPUTimeMap.values().forEach(probe ->
						{
							// forEach takes a Consumer, which cannot throw IOException, so write
							// failures are wrapped and leave through the outer try, which still
							// closes the writer.
							try
							{
								writer.write(probe.getName());
								writer.write(COLUMN_SEPARATOR);
								writer.write(probe.getCallCount() + "");
								writer.write(COLUMN_SEPARATOR);
								writer.write( DEFAULT_FORMAT.format(probe.getTotalCallTime()) );
								writer.write(COLUMN_SEPARATOR);
								writer.write( DEFAULT_FORMAT.format(probe.getCallTimeAvg()) );
								writer.write(COLUMN_SEPARATOR);
								writer.write( DEFAULT_FORMAT.format(probe.getCallTimeMax()) );
								writer.write(COLUMN_SEPARATOR);
								// getCallTimeMaxAvg is called before getCallTimeMaxAvgValueCount
								// because the count is filled in only as a side effect of that
								// call.
								writer.write( DEFAULT_FORMAT.format(probe.getCallTimeMaxAvg()) );
								writer.write(COLUMN_SEPARATOR);
								writer.write( DEFAULT_FORMAT.format(probe.getCallTimeMaxAvgValueCount()) );
								writer.write(ROW_SEPARATOR);
							}
							catch ( final IOException e )
							{
								throw new RuntimeException(e);
							}
						});

			}
			catch ( final IOException e1 )
			{
				throw new RuntimeException(e1);
			}
		}

	// logs

		private Logger getPmLogger()
		{
			// Created lazily and cached; Logger.getLogger returns the same named logger on every
			// call anyway.
			if (pmLogger == null)
			{
				pmLogger = Logger.getLogger("PM");
			}
			return pmLogger;
		}

		public void printStat()
		{
			// Builds the whole report in one string and prints it with a single System.out call.
			final StringBuilder sb = new StringBuilder();
			sb.append("---------------------------------------------------------------");
			sb.append(System.lineSeparator());
			sb.append("--- Capture Performance Monitoring Results:");
			sb.append(System.lineSeparator());

			// CPU TIME
				sb.append("--- Methods call stats:");
				sb.append(System.lineSeparator());

			probeCPUTimeMap.values().forEach(probe ->
			{
				// Each timing probe is rendered by ProbeCPUTime.toString.
				sb.append("    " + probe + System.lineSeparator());
			});

			// CPU LOAD
				if ( probeCPULoadResult != null )
				{
					sb.append("--- CPU Load:");
					sb.append(System.lineSeparator());
					// %% prints a literal percent sign.
					sb.append( String.format("    Average=%.2f %%", probeCPULoadResult.getCPULoadAvg() ) );
					sb.append(System.lineSeparator());
					sb.append("    Measures={ ");
					for ( final Double value : probeCPULoadResult.getAllMeasures() )
					{
						sb.append( String.format("%.2f; ", value ) );
					}
					sb.append(" }");
					sb.append(System.lineSeparator());
				}


			// RAM LOAD
				if ( probeMemoryLoadResult != null )
				{
					sb.append("--- RAM Load:");
					sb.append(System.lineSeparator());
					sb.append( String.format("    AVG: Heap=%.2f Mo  No Heap=%.2f Mo", probeMemoryLoadResult.getMemoryLoadHeapAvg() / 1_000_000.,
																					  probeMemoryLoadResult.getMemoryLoadNoHeapAvg() / 1_000_000. ) );
					sb.append(System.lineSeparator());
					sb.append("    Measures Heap={ ");
					for ( final Long value : probeMemoryLoadResult.getMemoryLoadHeapMeasures() )
					{
						sb.append( String.format("%.2f; ", value / 1_000_000. ) );
					}
					sb.append(" }");
					sb.append(System.lineSeparator());
					sb.append("    Measures NoHeap={ ");
					for ( final Long value : probeMemoryLoadResult.getMemoryLoadNoHeapMeasures() )
					{
						sb.append( String.format("%.2f; ", value / 1_000_000. ) );
					}
					sb.append(" }");
					sb.append(System.lineSeparator());
				}

			// RING BUFFER LOAD
				if ( probeRingBufferLoadResult != null )
				{
					sb.append("--- Ring Buffer Load:");
					sb.append(System.lineSeparator());
					// As in the CSV and log output, the average and each sample are scaled by
					// getFrameCountMax into a percent of the ring buffer.
					sb.append( String.format("    Average=%.2f %%", probeRingBufferLoadResult.getRingBufferLoadAvg() * 100. / probeRingBufferLoadResult.getFrameCountMax() ) );
					sb.append(System.lineSeparator());
					sb.append("    Measures={ ");
					for ( final Integer value : probeRingBufferLoadResult.getAllMeasures() )
					{
						sb.append( String.format("%.2f; ", value * 100. / probeRingBufferLoadResult.getFrameCountMax() ) );
					}
					sb.append(" }");
					sb.append(System.lineSeparator());
				}


			sb.append("---------------------------------------------------------------");
			sb.append(System.lineSeparator());
			System.out.println(sb.toString());
		}


	///////////////////////////////////////////////////////////////////////
	// probes arch
	///////////////////////////////////////////////////////////////////////


	//=========================================================================
	//		ProbeTemporalisation
	//=========================================================================

		/** Sonde de mesure de performance de temps d'exécution des méthodes
		 */
		public interface IProbeCPUTime
		{
			void start();
			void stop();

			/**
			 * enable gates start and stop: while disabled, both leave the counters untouched.
			 */
			void enable(boolean enabled);
			/**
			 * Clears all statistics and also disables the probe.
			 */
			void reset();

			/** Retourne le nom de cette sonde, c'est à dire de la méthode mesurée
			 * @return
			 */
			String getName();

			/** Nombre total d'appel mesuré
			 * @return
			 */
			long getCallCount();

			/** Temps total d'appel (ms)
			 * @return
			 */
			double getTotalCallTime();

			/** Temps moyen d'appel (ms)
			 * @return
			 */
			double getCallTimeAvg();

			/** Temps maxi d'appel (ms)
			 * @return
			 */
			double getCallTimeMax();


			/** Temps moyen d'appel pour les appels supérieurs à 50% du temps maxi (ms)
			 * @return
			 */
			double getCallTimeMaxAvg();


			/** Nombre d'appels retenus pour lle calcul de getCallTimeMaxAvg
			 * @return
			 */
			long getCallTimeMaxAvgValueCount();
		}


		/** Sonde de mesure de performance de temps d'exécution des méthodes
		 */
		public class ProbeCPUTime implements IProbeCPUTime
		{

			/**
			 * Probes are created disabled; PerformanceMonitoring.start turns them on.
			 */
			private boolean enabled		= false;
			/**
			 * True between a counted start and the next stop, so a stop without a matching start
			 * adds no time.
			 */
			private boolean started		= false;


			private final String probeName;
			/**
			 * t0 and t1 are System.nanoTime readings. tt and tmax hold nanoseconds and are
			 * converted to milliseconds only by the getters.
			 */
			private long t0 = 0;
			private long t1 = 0;
			/**
			 * Counts every start made while enabled, including calls whose stop never arrives, so
			 * getCallTimeAvg divides completed time by all started calls.
			 */
			private long cpt = 0;
			private double tt = 0;
			private long tmax = 0;
			/**
			 * Durations that were at least half the maximum known when they ended; the final
			 * filter is applied in getCallTimeMaxAvg.
			 */
			private final List<Long> maxList = new LinkedList<>();

			public ProbeCPUTime( final String probeName )
			{
				this.probeName = probeName;
			}

			@Override
			public void reset()
			{
				enabled = false;
				started	= false;
				t0		= 0;
				t1		= 0;
				cpt		= 0;
				tt		= 0;
				tmax	= 0;
				maxList.clear();
				// Clearing the cached max average lets getCallTimeMaxAvg recompute from the new
				// samples.
				cptMaxAvgValues	= 0;
				maxAvgValue		= Double.NEGATIVE_INFINITY;
			}

			@Override
			public void enable( final boolean enabled )
			{
				this.enabled = enabled;
			}

			@Override
			public void start()
			{
				if ( enabled )
				{
					cpt++;
					// A second start before stop overwrites t0 and counts again. For overlapping
					// or recursive calls, only the time since the latest start is measured, and
					// only once.
					t0 = System.nanoTime();
					started = true;
				}
			}

			@Override
			public void stop()
			{
				if ( enabled && started )
				{
					t1 = System.nanoTime();
					// Elapsed time between two nanoTime readings, so it includes any time the
					// thread spends blocked inside the call.
					final long tcur = t1-t0;
					if ( tcur > tmax )
						tmax = tcur;

					// Compared with the already updated max, so a new maximum is always kept.
					// Example in ns: durations 10, 4, 30 give tmax 10, 10, 30; 10 is kept (10 ≥
					// 5), 4 dropped (4 < 5), 30 kept.
					if ( tcur >= tmax * maxPercent )
						maxList.add( tcur );
					tt+=tcur;
					// A new duration makes the cached max average stale.
					cptMaxAvgValues	= 0;
					maxAvgValue		= Double.NEGATIVE_INFINITY;
				}
				// Cleared even when disabled, so disabling between start and stop drops that
				// call's time.
				started = false;
			}

			@Override
			public String toString()
			{
				// getCallTimeMaxAvg comes before the count in the argument list, so the count is
				// already computed when formatted.
				return String.format("[%s]: CallCount=%d  TotalCallTime=%.2f ms  CallTimeAvg=%.3f ms  CallTimeMax=%.2f ms   CallTimeMaxAvg=%.3f ms  CallTimeMaxAvgValueCount=%d",
										getName(),
										getCallCount(),
										getTotalCallTime(),
										getCallTimeAvg(),
										getCallTimeMax(),
										getCallTimeMaxAvg(),
										getCallTimeMaxAvgValueCount() );
			}


			@Override
			public String getName()
			{
				return probeName;
			}


			@Override
			public long getCallCount()
			{
				return cpt;
			}


			@Override
			public double getTotalCallTime()
			{
				return tt / 1_000_000.;
			}


			@Override
			public double getCallTimeAvg()
			{
				// With no counted calls this is 0.0/0, which gives NaN.
				return getTotalCallTime() / getCallCount();
			}


			@Override
			public double getCallTimeMax()
			{
				return tmax / 1_000_000.;
			}


			// getCallTimeMaxAvg
				private final double maxPercent = 0.5;
				private long cptMaxAvgValues = 0;
				private double maxAvgValue = Double.NEGATIVE_INFINITY;

				@Override
				public double getCallTimeMaxAvg()
				{
					double tmaxT, maxAvg;

					// Once a value has been computed, it is returned unchanged until reset or the
					// next measured call.
					if ( maxAvgValue >= 0 )
						return maxAvgValue;

					// Re-filters against half of the final maximum. With stored values 10 and 30
					// and tmax 30, the threshold is 15, so only 30 counts, giving an average of 30
					// and a count of 1.
					tmaxT = tmax * maxPercent;
					maxAvg = 0;
					for ( final Long t : maxList )
					{
						if ( t >= tmaxT )
						{
							cptMaxAvgValues++;
							maxAvg+=t;
						}
					}
					// Nothing qualifies only when maxList is empty; 0 is then returned without
					// caching, so the next call scans again.
					if ( cptMaxAvgValues == 0 )
						return 0;
					maxAvgValue = maxAvg / cptMaxAvgValues / 1_000_000.;

					return maxAvgValue;
				}


				@Override
				public long getCallTimeMaxAvgValueCount()
				{
					// Stays 0 until getCallTimeMaxAvg has computed and cached a value.
					return cptMaxAvgValues;
				}
		}


	///////////////////////////////////////////////////////////////////////
	// probes cpuload
	///////////////////////////////////////////////////////////////////////


	//=========================================================================
	//		ProbeCPULoad
	//=========================================================================


		/** Sonde de mesure de charge CPU
		 */
		public interface IProbeCPULoad
		{
			void start();
			IProbeCPULoadResult stop();
			void reset();
		}


		/** Résultats exhaustif de mesure de charge CPU
		 */
		public interface IProbeCPULoadResult
		{
			List<Double> getAllMeasures();
			double getCPULoadAvg();
		}


		/** Implémentation
		 */
		private class ProbeCPULoad implements IProbeCPULoad, IProbeCPULoadResult
		{

			private Thread thMonitor = null;
			private boolean run	= false;
			/**
			 * Samples appended by the monitor thread and read by the reporting methods after stop;
			 * getAllMeasures hands out this list itself.
			 */
			private final List<Double>	measures		= Collections.synchronizedList( new LinkedList<>() );
			private double				measureAvg;

			public ProbeCPULoad()
			{
			}

			@Override
			public void reset()
			{
				measureAvg = 0;
				// Only clears data; a running monitor thread keeps adding samples afterwards.
				measures.clear();
			}


			@Override
			public void start()
			{
				// A second start without a stop is refused with an unchecked exception.
				if ( run )
					throw new RuntimeException();
				run = true;
				thMonitor = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						getCPULoad(); // première mesure ne servant à rien...
						while ( run )
						{
							try
							{
								// One sample per second, taken after the sleep, so the first kept
								// sample arrives about a second after start.
								Thread.sleep(1000);
							} catch (final InterruptedException e)
							{
								throw new RuntimeException(e);
							}
							measures.add( getCPULoad() );
						}
					}
				}, "Capture_ProbeCPULoad");
				thMonitor.start();
			}


			@Override
			public IProbeCPULoadResult stop()
			{
				if ( run )
				{
					// After the flag is cleared, the thread finishes its current sleep and adds
					// one more sample before the loop test ends it, so join may wait about a
					// second.
					run = false;
					try
					{
						thMonitor.join();
					} catch (final InterruptedException e)
					{
						throw new RuntimeException(e);
					}

					// calcul de la moyenne des mesures de charge CPU
						final int cpt = measures.size();
						double total = 0;
						for ( final Double value : measures )
							total+=value;
						// Average of all samples kept since the last reset: 10, 20 and 30 give 20.
						// With no samples this is 0.0/0.0, i.e. NaN.
						measureAvg = total / cpt;
					// Returns the probe itself as its result. A stop when not running returns
					// null, which the caller stores as the result.
					return this;
				}
				else
					return null;
			}


			@Override
			public List<Double> getAllMeasures()
			{
				return measures;
			}


			@Override
			public double getCPULoadAvg()
			{
				return measureAvg;
			}
		}


		// fonctions de service du ProbeCPULoad de la classe de plus haut niveau
			private void startProbeCPULoad()
			{
				// One probe is reused for every start. Its samples keep accumulating across stop
				// and start unless reset is called, and the average covers them all.
				if ( probeCPULoad == null )
					probeCPULoad = new ProbeCPULoad();
				probeCPULoad.start();
			}


			private void stopProbeCPULoad()
			{
				// Reached only through stop(), after start() has created the probe.
				probeCPULoadResult = probeCPULoad.stop();
			}


	///////////////////////////////////////////////////////////////////////
	// probes memoryload
	///////////////////////////////////////////////////////////////////////


	//=========================================================================
	//		ProbeMemoryLoad
	//=========================================================================

		/** Sonde de mesure de la charge RAM
		 */
		public interface IProbeMemoryLoad
		{
			void start();
			IProbeMemoryLoadResult stop();
			void reset();
		}


		/** Résultats exhaustif de mesure de charge RAM
		 */
		public interface IProbeMemoryLoadResult
		{
			double getMemoryLoadHeapAvg();
			double getMemoryLoadNoHeapAvg();
			List<Long> getMemoryLoadNoHeapMeasures();
			List<Long> getMemoryLoadHeapMeasures();
		}


		/** Implémentation
		 */
		private class ProbeMemoryLoad implements IProbeMemoryLoad, IProbeMemoryLoadResult
		{

			private Thread thMonitor = null;
			private boolean run = false;

			/**
			 * Running sums; the averages are derived from them when read.
			 */
			double heapTotal;
			double noHeapTotal;

			private final List<Long> measuresHeap			= new LinkedList<>();
			private final List<Long> measuresNoHeap			= new LinkedList<>();

			int measureCount;
			double heapMax;
			double noHeapMax;

			public ProbeMemoryLoad()
			{
				// Initialises all counters through the same path as a later reset.
				reset();
			}


			@Override
			public synchronized void reset()
			{
				heapTotal	= 0;
				noHeapTotal	= 0;
				measureCount = 0;
				heapMax = 0;
				noHeapMax = 0;
				measuresHeap.clear();
				measuresNoHeap.clear();
			}


			public synchronized void measure()
			{
				// Takes used bytes, not committed or max, for heap and non-heap at the moment of
				// the sample.
				final long heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
				final long noHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed();
				measuresHeap.add( heap );
				measuresNoHeap.add( noHeap );
				heapTotal += heap;
				noHeapTotal += noHeap;
				measureCount++;

				if ( heapMax < heap )
					heapMax = heap;
				if ( noHeapMax < noHeap )
					noHeapMax = noHeap;
			}


			@Override
			public void start()
			{
				if ( run )
					throw new RuntimeException();
				run = true;
				thMonitor = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						while ( run )
						{
							try
							{
								Thread.sleep(1000);
							} catch (final InterruptedException e)
							{
								throw new RuntimeException(e);
							}
							// Same one-second cadence and stop behaviour as the CPU load probe,
							// with no discarded first reading.
							measure();
						}
					}
				}, "Capture_ProbeMemoryLoad");
				thMonitor.start();
			}


			@Override
			public IProbeMemoryLoadResult stop()
			{
				if ( run )
				{
					run = false;
					try
					{
						thMonitor.join();
					} catch (final InterruptedException e)
					{
						throw new RuntimeException(e);
					}

					// Unlike the CPU probe, no average is computed here; the getters divide the
					// running totals by the sample count when called.
					return this;
				}
				else
					return null;
			}


			@Override
			public double getMemoryLoadHeapAvg()
			{
				// Heap samples of 100 and 300 bytes give 200. With no samples this is 0.0/0, i.e.
				// NaN.
				return heapTotal / measureCount;
			}


			@Override
			public double getMemoryLoadNoHeapAvg()
			{
				return noHeapTotal / measureCount;
			}


			@Override
			public List<Long> getMemoryLoadHeapMeasures()
			{
				return measuresHeap;
			}


			@Override
			public List<Long> getMemoryLoadNoHeapMeasures()
			{
				return measuresNoHeap;
			}
		}


		// fonctions de service du ProbeMemoryLoad de la classe de plus haut niveau
			private void startProbeMemoryLoad()
			{
				// Created lazily. Its data carries over across restarts unless reset is called.
				if ( probeMemoryLoad == null )
					probeMemoryLoad = new ProbeMemoryLoad();
				probeMemoryLoad.start();
			}


			private void stopProbeMemoryLoad()
			{
				probeMemoryLoadResult = probeMemoryLoad.stop();
			}


	///////////////////////////////////////////////////////////////////////
	// probes ringbuffer
	///////////////////////////////////////////////////////////////////////


	//=========================================================================
	//		ProbeRingBufferLoad
	//=========================================================================


		/** Sonde de mesure de charge du ring buffer
		 */
		public interface IProbeRingBufferLoad
		{
			void start();
			IProbeRingBufferLoadResult stop();
			void reset();
		}


		/** Résultats exhaustif de mesure de charge du ring buffer
		 */
		public interface IProbeRingBufferLoadResult
		{
			List<Integer> getAllMeasures();
			double getRingBufferLoadAvg();
			int getFrameCountMax();
		}


		/** Implémentation
		 */
		private class ProbeRingBufferLoad implements IProbeRingBufferLoad, IProbeRingBufferLoadResult
		{

			private Thread thMonitor = null;
			private boolean run	= false;
			private final IAcquisitionEngine		acquisitionEngine;
			private final List<Integer>				measures					= Collections.synchronizedList( new LinkedList<>() );
			private double							measureAvg;
			/**
			 * -1 until the first sample taken while recording. It then holds the engine's maximum
			 * lossless frame count, which the readers use as the 100% reference.
			 */
			private int								frameMax					= -1;


			public ProbeRingBufferLoad( final IAcquisitionEngine acquisitionEngine )
			{
				this.acquisitionEngine = acquisitionEngine;
			}


			@Override
			public void reset()
			{
				measures.clear();
				measureAvg = 0;
				// Re-arms the one-time read of the maximum.
				frameMax = -1;
			}


			@Override
			public void start()
			{
				if ( run )
					throw new RuntimeException();
				run = true;
				thMonitor = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						while ( run )
						{
							try
							{
								Thread.sleep(1000);
							} catch (final InterruptedException e)
							{
								throw new RuntimeException(e);
							}

							// While not recording, a 0 sample is still added, so idle seconds
							// lower the average.
							if ( acquisitionEngine.isRecording() )
							{
								// The maximum is read once per reset, so a later change in the
								// engine's maximum is not picked up.
								if ( frameMax == -1 )
									frameMax = acquisitionEngine.getLosslessFrameAvailableCountMax();

								// The sample is the number of lossless frames available at that
								// instant.
								measures.add( acquisitionEngine.getLosslessFrameAvailableCount() );
							}
							else
							{
								measures.add( 0 );
							}
						}
					}
				}, "Capture_ProbeRingBufferLoad");
				thMonitor.start();
			}


			@Override
			public IProbeRingBufferLoadResult stop()
			{
				if ( run )
				{
					run = false;
					try
					{
						thMonitor.join();
					} catch (final InterruptedException e)
					{
						throw new RuntimeException(e);
					}

					// calcul de la moyenne des mesures de charge du ring buffer
						final int cpt = measures.size();
						double total = 0;
						for ( final Integer value : measures )
							total+=value;
						// The average is in frames, not percent; samples of 0, 10 and 20 give 10.
						// Readers derive the percent from getFrameCountMax.
						measureAvg = total / cpt;
					return this;
				}
				else
					return null;
			}


			@Override
			public List<Integer> getAllMeasures()
			{
				return measures;
			}


			@Override
			public double getRingBufferLoadAvg()
			{
				return measureAvg;
			}


			@Override
			public int getFrameCountMax()
			{
				return frameMax;
			}
		}


		// fonctions de service du ProbeRingBufferLoad de la classe de plus haut niveau
			private void startProbeRingBufferLoad()
			{
				if ( probeRingBufferLoad == null )
					probeRingBufferLoad = new ProbeRingBufferLoad( acquisitionEngine );
				// The probe's start throws if it is already running; start() avoids that through
				// monitoringStarted.
				probeRingBufferLoad.start();
			}


			private void stopProbeRingBufferLoad()
			{
				// Only stop() calls this, and only after start() has created the probe, so
				// probeRingBufferLoad is set here.
				probeRingBufferLoadResult = probeRingBufferLoad.stop();
			}
}
