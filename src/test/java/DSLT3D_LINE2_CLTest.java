import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class DSLT3D_LINE2_CLTest {
	static final String OPTIONS = "radius_r_max=5 radius_r_min=5 radius_r_step=2 rotation=2 weight=10 filter=GAUSSIAN close=None noise=1px";

	@BeforeClass
	public static void batchMode() {
		Interpreter.batchMode = true;
	}

	/** Runs the plug-in as a macro does, reading dslt.cl from ImageJ's plugins folder; returns the image it shows, or null. */
	static ImagePlus runPlugin(ImagePlus imp, String options) {
		Assume.assumeFalse("BridJ 0.7.0 has no native library for aarch64", "aarch64".equals(System.getProperty("os.arch")));
		IJ.run(imp, "DSLT3D LINE2 CL", options);
		ImagePlus result = WindowManager.getCurrentImage();
		if (result != null) result.close();
		return result;
	}

	/** A 40x40 volume of 10 with boxes of 200, each {x0, y0, z0, x1, y1, z1} inclusive, in channel c and frame t. */
	static ImagePlus volume(int bitDepth, int channels, int slices, int frames, int c, int t, int[]... boxes) {
		ImagePlus imp = IJ.createHyperStack("in", 40, 40, channels, slices, frames, bitDepth);
		ImageStack stack = imp.getStack();
		for (int i = 1; i <= stack.getSize(); i++) {
			ImageProcessor ip = stack.getProcessor(i);
			ip.setValue(10);
			ip.fill();
		}
		for (int[] b : boxes) {
			for (int z = b[2]; z <= b[5]; z++) {
				ImageProcessor ip = stack.getProcessor(imp.getStackIndex(c, z + 1, t));
				ip.setValue(200);
				ip.setRoi(b[0], b[1], b[3] - b[0] + 1, b[4] - b[1] + 1);
				ip.fill();
			}
		}
		return imp;
	}

	/** The result is 255 exactly where the input is bright, and 0 elsewhere. */
	static void assertMarks(ImagePlus in, ImagePlus out) {
		for (int i = 1; i <= in.getStackSize(); i++) {
			ImageProcessor ip = in.getStack().getProcessor(i);
			ImageProcessor op = out.getStack().getProcessor(i);
			for (int k = 0; k < ip.getPixelCount(); k++)
				assertEquals("slice " + i + " pixel " + k, ip.getf(k) > 100 ? 255 : 0, op.get(k));
		}
	}

	static int lit(ImageProcessor ip, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++)
				if (ip.get(x, y) == 255) n++;
		return n;
	}

	// job 7
	@Test
	public void cpuVersionMarksLineInCallersOutput() {
		ImagePlus in = volume(8, 1, 5, 1, 1, 1, new int[]{5, 20, 3, 34, 20, 3});
		ImagePlus out = IJ.createHyperStack("out", 40, 40, 1, 5, 1, 8);
		new DSLT3D_LINE2_CL().dslt3d_2(in, out, 5, 2, 10.0, 0);
		assertMarks(in, out);
	}

	/** The plug-in as run() leaves it for noise(): no skeleton, no branch deletion. */
	static DSLT3D_LINE2_CL cleaner(int closegap, boolean branchdeletion) {
		DSLT3D_LINE2_CL p = new DSLT3D_LINE2_CL();
		p.closegap = closegap;
		p.skeletonize = false;
		p.branchdeletion = branchdeletion;
		return p;
	}
}
