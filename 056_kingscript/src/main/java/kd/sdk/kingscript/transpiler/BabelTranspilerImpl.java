/*
 * Runs Babel inside a GraalJS script engine to turn TypeScript into JavaScript. Each create call
 * builds an instance on the transpiler thread through TranspilerThreadActor. It then either reads
 * ScriptOptions into Babel, preset and plugin sources plus two prebuilt Babel.transform call
 * scripts, or copies them from a prototype, and evaluates those scripts into its own context.
 * trans looks up GlobalCache first, then passes the input through the __input__ binding while
 * holding a lock inside the polyglot context. Every instance is built on the static shared Engine,
 * and a per-Engine reference count lets close shut down an engine that clearEngineCache has
 * already replaced.
 */
package kd.sdk.kingscript.transpiler;

import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.script.ScriptContext;

import kd.sdk.kingscript.engine.ContextBuilder;
import kd.sdk.kingscript.engine.GlobalCache;
import kd.sdk.kingscript.engine.ScriptOptions;
import kd.sdk.kingscript.engine.storage.LocalStorage;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.performance.Collector;
import kd.sdk.kingscript.performance.Cost;
import kd.sdk.kingscript.performance.EngineCostType;
import kd.sdk.kingscript.security.IgnoreSecurityCheck;
import kd.sdk.kingscript.transpiler.model.translator.Translator;
import kd.sdk.kingscript.transpiler.plugin.BabelPlugin;
import kd.sdk.kingscript.transpiler.preset.BabelPreset;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.slf4j.Logger;

/**
 * Babel转译器
 */
final class BabelTranspilerImpl implements BabelTranspiler {
	private static final Logger logger = Logs.getLogger();
	/**
	 * Gives each instance a distinct name such as ScriptTranspiler-1, which is used in logs and
	 * cost records.
	 */
	private static final AtomicInteger nameSeq = new AtomicInteger();
	private final String name;
	/* 每个 Engine 被转译器引用的次数 */
	private static Map<Engine, AtomicInteger> refCountMap = new ConcurrentHashMap<>();
	/**
	 * Volatile so that constructors on any thread read the engine most recently set by
	 * clearEngineCache.
	 */
	private static volatile Engine sharedEngine;
	static {
		// Creates and registers the first shared engine before any constructor reads sharedEngine.
		clearEngineCache();
	}

	private GraalJSScriptEngine scriptEngine;
	private Context context;

	/**
	 * Construction, configuration and script loading all run inside the actor call and are timed
	 * under transpiler_init. Security checks are suspended while the Babel scripts are evaluated.
	 */
	static BabelTranspiler create(final ScriptOptions options) {
		return TranspilerThreadActor.invoke(() -> {
			BabelTranspilerImpl transpiler = new BabelTranspilerImpl();
			try (Cost ignored1 = Collector
					.cost(EngineCostType.transpiler_init.name(), transpiler.name)
					.logOnClose().warnOnClose();
					IgnoreSecurityCheck ignored = IgnoreSecurityCheck.setup()) {
				transpiler.initConfig(options);
				transpiler.initSource();
			}
			return transpiler;
		});
	}

	/**
	 * 从另外的转译器对象中复制配置
	 * 
	 * @param protoTranspiler
	 *            被复制的转译器对象
	 * @return 转译器对象
	 */
	static BabelTranspiler create(BabelTranspiler protoTranspiler) {
		return TranspilerThreadActor.invoke(() -> {
			BabelTranspilerImpl transpiler = new BabelTranspilerImpl();
			try (Cost ignored1 = Collector
					.cost(EngineCostType.transpiler_init.name(), transpiler.name)
					.logOnClose().warnOnClose();
					IgnoreSecurityCheck ignored = IgnoreSecurityCheck.setup()) {
				// Only the derived configuration is copied. The new instance has its own script
				// engine and context, so initSource must still evaluate Babel and the presets and
				// plugins into it. The cast fails for any BabelTranspiler that is not this class.
				BabelTranspilerImpl proto = (BabelTranspilerImpl) protoTranspiler;
				transpiler.optionsKey = proto.optionsKey;
				transpiler.supportEMS = proto.supportEMS;
				transpiler.bableSource = proto.bableSource;
				transpiler.transSource = proto.transSource;
				transpiler.debugTransSource = proto.debugTransSource;
				transpiler.presetAndPluginList.addAll(proto.presetAndPluginList);
				transpiler.initSource();
			}
			return transpiler;
		});
	}

	/**
	 * Replaces the shared engine and registers the new one with a zero count. Existing transpilers
	 * keep their old engine, and the last one to close it shuts it down because it is no longer
	 * sharedEngine.
	 */
	static void clearEngineCache() {
		sharedEngine = Engine.newBuilder().allowExperimentalOptions(true)
				.build();
		synchronized (refCountMap) {
			refCountMap.put(sharedEngine, new AtomicInteger());
		}
	}

	/**
	 * Makes close run only once, and makes trans reject calls after close.
	 */
	private AtomicBoolean closed = new AtomicBoolean();

	private String optionsKey;
	private boolean supportEMS;
	private Source bableSource;
	private Source transSource;
	private Source debugTransSource;
	private List<Source> presetAndPluginList = new ArrayList<>();
	private boolean logEnabled;
	/**
	 * Serialises evaluations on this instance's context, which runs one script at a time.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	private BabelTranspilerImpl() {
		name = "ScriptTranspiler-" + nameSeq.incrementAndGet();
		Context.Builder ctxBuilder = ContextBuilder
				.createTranspilerContextBuilder();
		scriptEngine = GraalJSScriptEngine.create(sharedEngine, ctxBuilder);
		context = scriptEngine.getPolyglotContext();
		scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE)
				.put("localStorage", new LocalStorage());
		// Counts this instance against the shared engine, and close decrements the count.
		// clearEngineCache always registers an entry for the current sharedEngine.
		refCountMap.get(sharedEngine).incrementAndGet();
	}

	private void initConfig(ScriptOptions options) {
		logEnabled = options.isLogEnabled();
		if (logEnabled) {
			logger.info("init " + name);
		}
		try {
			this.bableSource = Source.newBuilder("js",
					BabelTranspilerImpl.class
							.getResource(TranspilerConst.asset_babel_min))
					.build();
			TranslationOptions transOptions = options.getTranslationOptions();
			// The trailing '#' separates the options key from the source text in the cache key
			// that trans builds.
			this.optionsKey = transOptions
					.optionsKey(options.getDebugOptions().isEnabled()) + '#';
			this.supportEMS = transOptions.getTargetVersion().isSupportEMS();
			// preset and plugin
			List<BabelPreset> presets = transOptions.getPresets();
			// The set drops repeated sources, so a source shared by several presets or plugins is
			// evaluated only once. The list keeps first-seen order for initSource, and every name
			// still goes into the name lists.
			Set<Source> presetsAndPlugins = new HashSet<>(4);
			StringBuilder presetNames = new StringBuilder();
			int presetCount = presets.size();
			for (int i = 0; i < presetCount; i++) {
				if (i > 0) {
					presetNames.append(',');
				}
				presetNames.append('\'').append(presets.get(i).getName())
						.append('\'');
				Source source = presets.get(i).getSource();
				if (presetsAndPlugins.add(source)) {
					presetAndPluginList.add(source);
				}
			}
			List<BabelPlugin> plugins = transOptions.getPlugins();
			StringBuilder pluginNames = new StringBuilder();
			int pluginCount = plugins.size();
			for (int i = 0; i < pluginCount; i++) {
				if (i > 0) {
					pluginNames.append(',');
				}
				pluginNames.append('\'').append(plugins.get(i).getName())
						.append('\'');
				Source source = plugins.get(i).getSource();
				if (presetsAndPlugins.add(source)) {
					presetAndPluginList.add(source);
				}
			}
			// trans
			final boolean debug = options.getDebugOptions().isEnabled();
			// Debug mode always produces unminified output that keeps comments, whatever the
			// options say.
			final boolean minified = !debug && transOptions.isMinified();
			final boolean comments = debug || transOptions.isComments();
			// A comma is added only when earlier names exist. With no presets the list is just the
			// target version's quoted preset name.
			if (presetNames.length() > 0) {
				presetNames.append(',');
			}
			presetNames.append('\'')
					.append(transOptions.getTargetVersion().getPreset())
					.append('\'');
			String presetNamesJs = presetNames.toString();
			String pluginNamesJs = pluginNames.toString();
			this.transSource = buildSource(transOptions, presetNamesJs,
					pluginNamesJs, minified, comments, false);
			this.debugTransSource = buildSource(transOptions, presetNamesJs,
					pluginNamesJs, minified, comments, true);
		} catch (Exception e) {
			throw ScriptException.wrap(e);
		}
	}

	/**
	 * Produces a literal script. For example, minified true, comments false, presets 'a','b' and
	 * no plugins, AST or maps give
	 * Babel.transform(__input__,{minified:true,comments:false,presets:['a','b']}).
	 */
	private Source buildSource(TranslationOptions transOptions,
			String presetNames, String pluginNames, boolean minified,
			boolean comments, boolean debugMode) {
		// The debug variant is always unminified, keeps comments, and asks for the AST and source
		// maps.
		if (debugMode) {
			minified = false;
			comments = true;
		}
		// 拼出 Babel.transform 调用脚本，输入取自全局变量 __input__
		String trans = "Babel.transform(__input__,{minified:" + minified
				+ ",comments:" + comments;
		trans += ",presets:[" + presetNames + "]";
		if (pluginNames.length() > 0) {
			trans += ",plugins:[" + pluginNames + "]";
		}
		if (transOptions.isGenAST() || debugMode) {
			trans += ",ast:true";
		}
		if (transOptions.isGenSourceMaps() || debugMode) {
			trans += ",sourceMaps:true";
		}
		trans += "})";
		return Source.newBuilder("js", trans, "<eval>").buildLiteral();
	}

	/**
	 * Babel is evaluated first, then each distinct preset and plugin source in the order
	 * initConfig collected them.
	 */
	private void initSource() {
		try {
			ContextBuilder.eval(scriptEngine, bableSource, scriptEngine.getContext());
			for (Source source : presetAndPluginList) {
				ContextBuilder.eval(scriptEngine, source, scriptEngine.getContext());
			}
		} catch (Exception e) {
			throw ScriptException.wrap(e);
		}
	}

	@Override
	public TransResult trans(final String ts, final boolean debugMode) {
		// The closed check happens on the caller's thread, before switching to the actor.
		if (closed.get()) {
			throw new ScriptException("Transpiler engine has closed.");
		}
		return TranspilerThreadActor.invoke(() -> {
			// 脚本引擎在同一时间只能有一个执行,需要加锁
			TransResult ret;
			// The key combines the debug flag, optionsKey and the source text, for example '0' +
			// "ES6|01000[..]|[..]#" + ts. Options that differ in any flag or list therefore never
			// share an entry.
			String tsKey = (debugMode ? '1' : '0') + optionsKey + ts;
			Map<String, TransResult> cache = GlobalCache.get()
					.getTranspilerCache();
			ret = cache.get(tsKey);
			if (ret != null) {
				// A cache hit returns the same TransResult object to every caller with that key.
				return ret;
			}
			if (logEnabled) {
				logger.info(name + " trans typescript(" + ts.hashCode() + "): "
						+ getTipScript(ts));
			}
			ScriptFeature scriptFeature = new ScriptFeature();
			String input;
			// Without EMS support, Translator rewrites the source before Babel sees it. With EMS
			// support, Babel gets the raw source and Translator runs on Babel's output afterwards.
			// Either way Translator fills scriptFeature.
			if (!supportEMS) {
				input = Translator.transDefault(ts, scriptFeature);
			} else {
				input = ts;
			}
			// If entering the context throws, the lock is released here, because the finally block
			// below only covers code after a successful enter.
			lock.lock();
			try {
				context.enter();
			} catch (RuntimeException | Error ex) {
				lock.unlock();
				throw ex;
			}
			try (IgnoreSecurityCheck ignored = IgnoreSecurityCheck.setup()) {
				scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE)
						.put("__input__", input);
				Value value = ContextBuilder.eval(scriptEngine,
						debugMode ? debugTransSource : transSource,
						scriptEngine.getContext());
				ret = new TransResult(value, scriptFeature);
				if (supportEMS) {
					ret.setCode(Translator.transDefault(ret.getCode(),
							scriptFeature));
				}
				// Only successful results are cached, and a failed evaluation leaves no entry.
				cache.put(tsKey, ret);
			} catch (javax.script.ScriptException e) {
				throw ScriptException.wrap(e);
			} finally {
				context.leave();
				lock.unlock();
			}
			return ret;
		});
	}

	/**
	 * Shortens long sources for logging. Past 100 characters, the text is cut one character before
	 * the first newline, capped at 100. For example, a newline at index 30 keeps characters 0 to
	 * 28 plus " ...". A newline at index 0 or none gives 100 characters.
	 */
	private String getTipScript(String script) {
		String tsSeg = script;
		if (tsSeg.length() > 100) {
			int p = tsSeg.indexOf('\n') - 1;
			if (p < 0) {
				p = 100;
			} else if (p > 100) {
				p = 100;
			}
			tsSeg = tsSeg.substring(0, p) + " ...";
		}
		return tsSeg;
	}

	@Override
	public void close() {
		// compareAndSet lets exactly one caller run the release, even when close is called
		// concurrently.
		if (closed.compareAndSet(false, true)) {
			if (logEnabled) {
				logger.info("close " + name);
			}
			TranspilerThreadActor.invoke(() -> {
				scriptEngine.close();
				Engine currentEngine = scriptEngine.getPolyglotEngine();
				synchronized (refCountMap) {
					AtomicInteger refCount = refCountMap.get(currentEngine);
					int count = refCount.decrementAndGet();
					// The current shared engine is never closed here, even at zero count. Only a
					// replaced engine is closed and removed, by its last transpiler.
					if (count == 0 && currentEngine != sharedEngine) {
						currentEngine.close();
						refCountMap.remove(currentEngine);
					}
				}
				// 通知释放资源
				scriptEngine = null;
				return null;
			});
		}
	}
}
