// Stand-in for the app server's common endpoints: version check, APK download, usage counters and benchmarks.
package server;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonApi {
	/** An empty zip archive: the smallest file an installer can be handed. */
	static final byte[] APK = { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	static void register(Backend b) {
		Store s = b.store;
		// Not an envelope: CodecUtils.parseUpdateInfo reads "version", and any "enforce" key means forced.
		b.route("/api/clientVersion/getVersion.do", r -> {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("version", s.version);
			if (s.enforce)
				m.put("enforce", 1);
			return m;
		});
		b.route("/apk/", r -> r.path.endsWith(".apk") ? APK : null);
		Backend.Handler trace = r -> {
			Map<String, Object> t = new LinkedHashMap<String, Object>(r.params);
			t.put("path", r.path);
			t.put("time", System.currentTimeMillis());
			if (r.params.containsKey("benchmarkUrlInfo"))
				t.put("benchmarkUrlInfo", r.json("benchmarkUrlInfo"));
			s.traces.add(t);
			return Backend.ok(null);
		};
		b.route("/count_uv", trace);
		b.route("/count_dau", trace);
		b.route("/upload_benchmark_url", trace);
	}
}
