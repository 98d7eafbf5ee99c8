package com.jaltatia.mobile.hybridframework.util;

import android.os.Build;

public class CpuUtil {

	/**
	 * Instruction sets a native library folder can be chosen for; unknown stands for any other.
	 */
	public enum CpuType {
		armeabi, armv7, arm64v8a, mips, mips64, x86, x86_64, unknown
	}

	/**
	 * The device's preferred ABI, e.g. "arm64-v8a" gives arm64v8a.
	 */
	@SuppressWarnings("deprecation")
	public static CpuType getCpuInfo() {
		String abi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
		if ("armeabi".equals(abi)) {
			return CpuType.armeabi;
		} else if ("armeabi-v7a".equals(abi)) {
			return CpuType.armv7;
		} else if ("arm64-v8a".equals(abi)) {
			return CpuType.arm64v8a;
		} else if ("mips".equals(abi)) {
			return CpuType.mips;
		} else if ("mips64".equals(abi)) {
			return CpuType.mips64;
		} else if ("x86".equals(abi)) {
			return CpuType.x86;
		} else if ("x86_64".equals(abi)) {
			return CpuType.x86_64;
		}
		return CpuType.unknown;
	}
}
