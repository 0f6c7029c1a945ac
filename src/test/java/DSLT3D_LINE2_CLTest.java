/*
 * JUnit tests for the DSLT3D LINE2 CL plug-in. Most tests run it end to end through IJ.run on
 * synthetic 40x40 hyperstacks that volume fills with bright boxes. The rest call its dslt3d_2,
 * noise, gaussian1D and mean1D methods directly. runPlugin takes the result as the current image
 * left by the run, then closes it. assertMarks and lit judge that result by thresholding the input
 * and counting 255 pixels. Batch mode is switched on once, before any test runs.
 */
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
	/**
	 * r_max equals r_min, so only radius 5 is used. Gap closing is off and specks of 1px are
	 * deleted; the title assertions show rotation reported as quality and weight as C.
	 */
	static final String OPTIONS = "radius_r_max=5 radius_r_min=5 radius_r_step=2 rotation=2 weight=10 filter=GAUSSIAN close=None noise=1px";

	@BeforeClass
	public static void batchMode() {
		// Keeps runs from opening windows; in batch mode WindowManager still tracks the current
		// image, which runPlugin reads back.
		Interpreter.batchMode = true;
	}

	/** Runs the plug-in as a macro does, reading dslt.cl from ImageJ's plugins folder; returns the image it shows, or null. */
	static ImagePlus runPlugin(ImagePlus imp, String options) {
		// On aarch64 the test is skipped rather than failed, because the OpenCL binding cannot
		// load a native library there.
		Assume.assumeFalse("BridJ 0.7.0 has no native library for aarch64", "aarch64".equals(System.getProperty("os.arch")));
		IJ.run(imp, "DSLT3D LINE2 CL", options);
		ImagePlus result = WindowManager.getCurrentImage();
		// Closing stops the result staying current into the next run; the returned object still
		// holds its stack.
		if (result != null) result.close();
		return result;
	}

	/** A 40x40 volume of 10 with boxes of 200, each {x0, y0, z0, x1, y1, z1} inclusive, in channel c and frame t. */
	static ImagePlus volume(int bitDepth, int channels, int slices, int frames, int c, int t, int[]... boxes) {
		// Arguments run channels, slices, frames. Every slice of every channel and frame is first
		// filled with 10.
		ImagePlus imp = IJ.createHyperStack("in", 40, 40, channels, slices, frames, bitDepth);
		ImageStack stack = imp.getStack();
		for (int i = 1; i <= stack.getSize(); i++) {
			ImageProcessor ip = stack.getProcessor(i);
			ip.setValue(10);
			ip.fill();
		}
		for (int[] b : boxes) {
			for (int z = b[2]; z <= b[5]; z++) {
				// getStackIndex takes 1-based positions, so box z 0 lands on stack slice 1. Only
				// channel c and frame t get boxes.
				ImageProcessor ip = stack.getProcessor(imp.getStackIndex(c, z + 1, t));
				ip.setValue(200);
				// Bounds are inclusive, hence +1: {5, 19, .., 34, 21} gives a 30x3 box of 90
				// pixels.
				ip.setRoi(b[0], b[1], b[3] - b[0] + 1, b[4] - b[1] + 1);
				ip.fill();
			}
		}
		return imp;
	}

	/** The result is 255 exactly where the input is bright, and 0 elsewhere. */
	static void assertMarks(ImagePlus in, ImagePlus out) {
		// Slices are paired by stack index, so out must keep in's channel, slice and frame layout.
		// The 100 threshold splits the background of 10 from the boxes of 200.
		for (int i = 1; i <= in.getStackSize(); i++) {
			ImageProcessor ip = in.getStack().getProcessor(i);
			ImageProcessor op = out.getStack().getProcessor(i);
			for (int k = 0; k < ip.getPixelCount(); k++)
				assertEquals("slice " + i + " pixel " + k, ip.getf(k) > 100 ? 255 : 0, op.get(k));
		}
	}

	/**
	 * Counts pixels equal to 255 in the inclusive rectangle x0..x1, y0..y1.
	 */
	static int lit(ImageProcessor ip, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++)
				if (ip.get(x, y) == 255) n++;
		return n;
	}

	/** The plug-in as run() leaves it for noise(): no skeleton, no branch deletion. */
	static DSLT3D_LINE2_CL cleaner(int closegap, boolean branchdeletion) {
		// Sets the fields directly, with closegap given in pixels.
		DSLT3D_LINE2_CL p = new DSLT3D_LINE2_CL();
		p.closegap = closegap;
		p.skeletonize = false;
		p.branchdeletion = branchdeletion;
		return p;
	}

	// lines on the OpenCL device
	@Test
	public void findsLineInItsOwnSliceForEachBitDepth() {
		for (int bitDepth : new int[]{8, 16, 32}) {
			// Two channels and two frames, with the box only in channel 2, frame 2, at z 2. The
			// three other volumes are flat, so their output must be all 0.
			ImagePlus in = volume(bitDepth, 2, 5, 2, 2, 2, new int[]{5, 19, 2, 34, 21, 2});
			ImagePlus out = runPlugin(in, OPTIONS);
			assertNotNull(out);
			assertEquals(8, out.getBitDepth());
			// The output keeps the input's hyperstack shape, in the order width, height, channels,
			// slices, frames.
			assertArrayEquals(new int[]{40, 40, 2, 5, 2}, out.getDimensions());
			assertEquals("r_max; 5    r_min; 5    r_step; 2    quality; 2    C; 10.0    Close gap; None    Noise deletion; 1px"
					+ "    branchdeletion; false", out.getTitle());
			assertMarks(in, out);
		}
	}

	@Test
	public void oneRadiusEqualsCpuVersionWithSameCleaning() {
		// The volume holds a 30x3 line at z 2, a 3x3 rod through all five slices and a lone voxel
		// at (10, 5, 3). A dimmer diagonal of 180 from (8, 8) to (27, 27) is added in slice 2.
		ImagePlus in = volume(16, 1, 5, 1, 1, 1, new int[]{5, 19, 2, 34, 21, 2}, new int[]{30, 5, 0, 32, 7, 4}, new int[]{10, 5, 3, 10, 5, 3});
		for (int y = 0; y < 20; y++)
			in.getStack().getProcessor(2).setf(8 + y, 8 + y, 180);
		ImagePlus out = runPlugin(in, OPTIONS);
		DSLT3D_LINE2_CL cpu = cleaner(0, false);
		ImagePlus expected = IJ.createHyperStack("cpu", 40, 40, 1, 5, 1, 8);
		// The CPU path runs with values matching OPTIONS, then noise with method 0 (1px) and no
		// gap closing, so each output slice must match byte for byte.
		cpu.dslt3d_2(in, expected, 5, 2, 10.0, 0);
		for (int z = 1; z <= 5; z++) {
			cpu.noise(in.getStack().getProcessor(z), (ByteProcessor)expected.getStack().getProcessor(z), 0);
			assertArrayEquals("slice " + z, (byte[])expected.getStack().getPixels(z), (byte[])out.getStack().getPixels(z));
		}
	}

	@Test
	public void meanFilterAndSeveralRadiiFindTheLine() {
		ImagePlus in = volume(8, 1, 5, 1, 1, 1, new int[]{5, 19, 2, 34, 21, 2});
		// A mean filter, and radii 3, 5, 7 and 9, must each give the same exact marks as the
		// single Gaussian radius.
		assertMarks(in, runPlugin(in, OPTIONS.replace("GAUSSIAN", "MEAN")));
		assertMarks(in, runPlugin(in, OPTIONS.replace("radius_r_max=5", "radius_r_max=9").replace("radius_r_min=5", "radius_r_min=3")));
	}

	@Test
	public void zRodIsFoundInEverySlice() {
		// A 3x3 rod along z through all nine slices, so each slice shows only its cross-section.
		ImagePlus in = volume(8, 1, 9, 1, 1, 1, new int[]{9, 9, 0, 11, 11, 8});
		assertMarks(in, runPlugin(in, OPTIONS));
	}

	// noise cancelling
	@Test
	public void noiseCancellingRemovesSpecks() {
		// a rod, a lone voxel and a pair of voxels in slice 3
		ImagePlus in = volume(8, 1, 5, 1, 1, 1, new int[]{5, 30, 2, 34, 32, 2}, new int[]{10, 10, 2, 10, 10, 2}, new int[]{25, 10, 2, 26, 10, 2});
		// Stack slice 3 is z 2. At 1px the lone voxel goes, while the pair (2 pixels) and the
		// 90-pixel rod stay.
		ImageProcessor one = runPlugin(in, OPTIONS).getStack().getProcessor(3);
		assertEquals(0, lit(one, 9, 9, 11, 11));
		assertEquals(2, lit(one, 24, 9, 27, 11));
		assertEquals(90, lit(one, 0, 28, 39, 34));
		ImageProcessor five = runPlugin(in, OPTIONS.replace("noise=1px", "noise=5px")).getStack().getProcessor(3);
		// At 5px everything above row 28 is removed, both lone voxel and pair, and the rod is
		// kept.
		assertEquals(0, lit(five, 0, 0, 39, 27));
		assertEquals(90, lit(five, 0, 28, 39, 34));
	}

	// close gap
	@Test
	public void closeGapFillsOneOrTwoPixels() {
		// lines broken by a gap of one pixel (row 10) and of two (row 25)
		ImagePlus in = volume(8, 1, 3, 1, 1, 1, new int[]{5, 10, 1, 19, 10, 1}, new int[]{21, 10, 1, 34, 10, 1},
				new int[]{5, 25, 1, 19, 25, 1}, new int[]{22, 25, 1, 34, 25, 1});
		// Row 10 has 15 + 14 = 29 pixels, so filling one gap gives 30. Row 25 has 15 + 13 = 28
		// with a two-pixel gap, which 1px leaves and 2px fills.
		ImageProcessor one = runPlugin(in, OPTIONS.replace("close=None", "close=1px")).getStack().getProcessor(2);
		assertEquals(30, lit(one, 0, 10, 39, 10));
		assertEquals(28, lit(one, 0, 25, 39, 25));
		ImageProcessor two = runPlugin(in, OPTIONS.replace("close=None", "close=2px")).getStack().getProcessor(2);
		assertEquals(30, lit(two, 0, 25, 39, 25));
	}

	@Test
	public void closeGapFillsEachDirection() {
		// {x0, y0, dx, dy}: horizontal, vertical, diagonal and anti-diagonal lines of 13 pixels
		int[][] lines = {{3, 10, 1, 0}, {10, 3, 0, 1}, {3, 3, 1, 1}, {15, 2, -1, 1}};
		for (int[] l : lines) {
			for (int gap = 1; gap <= 2; gap++) {
				for (int closegap = 1; closegap <= 2; closegap++) {
					ByteProcessor bp = new ByteProcessor(20, 20);
					// Pixels k = 6 .. 5 + gap are left out, so a gap of 2 leaves 11 of 13 lit.
					for (int k = 0; k <= 12; k++)
						if (k < 6 || k >= 6 + gap) bp.set(l[0] + k * l[2], l[1] + k * l[3], 255);
					// The same processor is both input and output.
					cleaner(closegap, false).noise(bp, bp, 0);
					String what = "line " + l[2] + "," + l[3] + " gap " + gap + " close " + closegap;
					// A gap is filled only when closegap reaches its width; otherwise the count
					// stays 13 - gap.
					assertEquals(what, gap <= closegap ? 13 : 13 - gap, lit(bp, 0, 0, 19, 19));
				}
			}
		}
	}

	// skeletonize and delete branch
	@Test
	public void skeletonizeThinsAndDeleteBranchRemovesSpurs() {
		// a ring three pixels wide with a spur to the right
		ImagePlus in = volume(8, 1, 3, 1, 1, 1, new int[]{8, 8, 1, 31, 10, 1}, new int[]{8, 29, 1, 31, 31, 1},
				new int[]{8, 8, 1, 10, 31, 1}, new int[]{29, 8, 1, 31, 31, 1}, new int[]{32, 18, 1, 37, 20, 1});
		// The ring spans 8..31 and is three pixels thick, with a 6x3 spur at x 32..37. One lit
		// pixel in row 20 left of x 21 shows the left side thinned to a single pixel.
		ImageProcessor skel = runPlugin(in, OPTIONS + " skeletonize").getStack().getProcessor(2);
		assertEquals(1, lit(skel, 0, 20, 20, 20));
		assertTrue(lit(skel, 32, 0, 39, 39) > 0);
		ImageProcessor pruned = runPlugin(in, OPTIONS + " skeletonize delete").getStack().getProcessor(2);
		// Deletion removes the spur and leaves the ring left of x 31 unchanged.
		assertEquals(0, lit(pruned, 32, 0, 39, 39));
		assertEquals(lit(skel, 0, 0, 30, 39), lit(pruned, 0, 0, 30, 39));
	}

	// remembered parameters
	@Test
	public void nextRunTakesItsDefaultsFromTheLast() {
		ImagePlus in = volume(8, 1, 3, 1, 1, 1, new int[]{5, 19, 1, 34, 21, 1});
		// Every parameter is set here, so the next run given only filter=MEAN must reproduce the
		// same title from remembered values.
		String first = runPlugin(in, "radius_r_max=6 radius_r_min=4 radius_r_step=1 rotation=3 weight=12 filter=MEAN close=2px noise=5px").getTitle();
		assertEquals("r_max; 6    r_min; 4    r_step; 1    quality; 3    C; 12.0    Close gap; 2px    Noise deletion; 5px"
				+ "    branchdeletion; false", first);
		assertEquals(first, runPlugin(in, "filter=MEAN").getTitle());
	}

	// refused values
	@Test
	public void refusedValueGivesNoResult() {
		ImagePlus in = volume(8, 1, 3, 1, 1, 1, new int[]{5, 19, 1, 34, 21, 1});
		// r_min 6 above r_max 5 is refused, and no image is shown.
		assertNull(runPlugin(in, OPTIONS.replace("radius_r_min=5", "radius_r_min=6")));
	}

	// CPU line threshold
	static void assertCpuVersionMarks(ImagePlus in) {
		ImagePlus out = IJ.createHyperStack("out", 40, 40, 1, in.getNSlices(), 1, 8);
		// A fresh instance with default fields writes into the caller's stack.
		new DSLT3D_LINE2_CL().dslt3d_2(in, out, 5, 2, 10.0, 0);
		assertMarks(in, out);
	}

	@Test
	public void cpuVersionMarksLineInCallersOutput() {
		assertCpuVersionMarks(volume(8, 1, 5, 1, 1, 1, new int[]{5, 20, 3, 34, 20, 3}));
	}

	@Test
	public void cpuVersionFindsZRod() {
		assertCpuVersionMarks(volume(8, 1, 9, 1, 1, 1, new int[]{9, 9, 0, 11, 11, 8}));
	}

	// rules of noise()
	@Test
	public void noiseRemovesOnlySpecksOfItsSize() {
		for (int method = 0; method <= 1; method++) {
			ByteProcessor bp = new ByteProcessor(40, 40);
			bp.set(5, 5, 255);
			bp.set(15, 5, 255);
			bp.set(16, 5, 255);
			// A plus of five pixels; with the pair that makes 7. Method 0 keeps both and method 1
			// removes both, while the lone pixel always goes.
			for (int[] xy : new int[][]{{25, 5}, {24, 5}, {26, 5}, {25, 4}, {25, 6}})
				bp.set(xy[0], xy[1], 255);
			for (int x = 0; x < 40; x++)
				bp.set(x, 30, 255);
			cleaner(0, false).noise(bp, bp, method);
			assertEquals(0, lit(bp, 0, 0, 10, 10));
			assertEquals(method == 0 ? 7 : 0, lit(bp, 11, 0, 39, 20));
			assertEquals(40, lit(bp, 0, 30, 39, 30));
		}
	}

	@Test
	public void branchDeletionRemovesSpurBeforeThinning() {
		ByteProcessor bp = new ByteProcessor(20, 20);
		for (int x = 0; x < 20; x++)
			bp.set(x, 10, 255);
		for (int y = 4; y < 10; y++)
			bp.set(10, y, 255);
		// A T: branch deletion removes the six-pixel spur at x 10 and keeps the full row of 20.
		cleaner(0, true).noise(bp, bp, 0);
		assertEquals(0, lit(bp, 0, 0, 19, 9));
		assertEquals(20, lit(bp, 0, 10, 19, 10));
	}

	// filters
	@Test
	public void filtersAreNormalisedWeights() {
		DSLT3D_LINE2_CL p = new DSLT3D_LINE2_CL();
		double[] g = p.gaussian1D(5);
		double sum = 0;
		for (double v : g)
			sum += v;
		assertEquals(1.0, sum, 1e-12);
		// Equal weights at 3 and 7 show symmetry about index 5. The ratio exp(-0.5) at distance 2
		// corresponds to sigma 2.
		assertEquals(g[3], g[7], 1e-15);
		// sigma 2 at r = 5
		assertEquals(Math.exp(-0.5), g[7] / g[5], 1e-12);
		// mean1D(r) gives 2r+1 equal weights, here 5 of 0.2. A radius of 0 yields null from both
		// filters.
		assertArrayEquals(new double[]{0.2, 0.2, 0.2, 0.2, 0.2}, p.mean1D(2), 1e-15);
		assertNull(p.gaussian1D(0));
		assertNull(p.mean1D(0));
	}
}
