package net.peltetix.move2sd.util;

import android.content.Context;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.peltetix.move2sd.R;

public final class DiskUtils {
	
	/**
	 * Parse the output of the df command, which looks like this:
	 * /cache: 46096K total, 29108K used, 46096K available (block size 1K)
	 * /mnt/secure/asec: 0K total, 0K used, 0K available (block size 1K)
	 * /mnt/sdcard/.android_secure: 0K total, 0K used, 0K available (block size 1K)
	 */
	static private final Pattern dfPattern = Pattern.compile(
			"[/\\w.]+: \\d+K total, (\\d+)K used, (\\d+)K available \\(block size \\d+K?\\)");

	/**
	 * Integer division truncates to two decimals, e.g. 1536 bytes gives 1536*100/1024 = 150, shown
	 * as 1.5 kB.
	 */
	public final static String formatSize(long size, Context context) {
		return size < 1024 * 1024 ?
				String.valueOf((float) (size * 100 / 1024) / 100) + " " + context.getString(R.string.kB)
				: size < 1024 * 1024 * 1024 ?
						String.valueOf((float) (size * 100 / 1024 / 1024) / 100) + " " + context.getString(R.string.MB)
						: String.valueOf((float) (size * 100 / 1024 / 1024 / 1024) / 100) + " " + context.getString(R.string.GB);
	}

	/**
	 * Return the available and used disk space, in bytes, for the given
	 * mount point. Automatically aggregates information across all
	 * drives mounted anywhere under the mount point. df output looks like this:
	 * /cache: 46096K total, 29108K used, 46096K available (block size 1K)
	 * /mnt/secure/asec: 0K total, 0K used, 0K available (block size 1K)
	 * Falls back to StatFs when df gives no usable figures.
	 * @param mountPoint The mount point to gather aggregate statistics for
	 * @return A long [] containing the available and used disk space
	 * for the given mount point.
	 */
	public final static long[] getDiskSpace(String mountPoint) {
		long diskSpaceAvailable = 0;
		long diskSpaceUsed = 0;
		try {
			Process p = Runtime.getRuntime().exec("df");
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(p.getInputStream()));
			for (;;) {
				String output = reader.readLine();
				if (output == null) {
					break;
				} else if (output.trim().startsWith(mountPoint)) {
					// Success, we found a mount point that matches
					Matcher findSpace = dfPattern.matcher(output);
					if (findSpace.matches()) {
						String blocksUsed = findSpace.group(1);
						String blocksAvailable = findSpace.group(2);
						diskSpaceUsed +=
							1024 * Long.parseLong(blocksUsed);
						diskSpaceAvailable +=
							1024 * Long.parseLong(blocksAvailable);
					}
				}
			}
			reader.close();
			p.destroy();
			// Result order is available first, then used. Zero totals fall through to StatFs.
			if (diskSpaceUsed > 0 || diskSpaceAvailable > 0) {
				return new long[] {
					diskSpaceAvailable,
					diskSpaceUsed
				};
			}
		} catch (IOException e) {
			// df could not be run; fall back to StatFs below
		}
		StatFs stat = new StatFs(mountPoint);
		final int blockSize = stat.getBlockSize();
		return new long[] {
			(long) stat.getFreeBlocks() * blockSize,
			(long) (stat.getBlockCount() - stat.getFreeBlocks()) * blockSize
		};
	}

}
