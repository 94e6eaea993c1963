package com.cytavex.hss.utils;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * CPU description from /proc/cpuinfo ("Hardware", else "model name" or "Processor"), or the JVM
 * architecture when the file cannot be read.
 */
public class CpuInfo {
	private String description = System.getProperty("os.arch");

	public CpuInfo() {
		try (BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
			String line, hw = null, model = null;
			while ((line = r.readLine()) != null) {
				int c = line.indexOf(':');
				if (c < 0)
					continue;
				String k = line.substring(0, c).trim(), v = line.substring(c + 1).trim();
				if (k.equals("Hardware"))
					hw = v;
				else if (model == null && (k.equals("model name") || k.equals("Processor")))
					model = v;
			}
			if (hw != null || model != null)
				description = hw != null ? hw : model;
		}
		catch (Exception ignored) {
		}
	}

	@Override
	public String toString() {
		return description;
	}
}
