/*
 * Detects line-shaped structures in 8-, 16- or 32-bit hyperstacks and writes an 8-bit result for
 * every channel, slice and frame. run asks for parameters through showDialog and builds a table of
 * sampling directions over half a sphere. For each channel and frame it uploads the volume to an
 * OpenCL device, where kernels from dslt.cl in the plugins folder run once per radius and
 * direction, are combined into MIN_buffer and thresholded. The read-back result then goes slice by
 * slice through noise, which removes specks, can prune branches, close 1- or 2-pixel gaps and
 * skeletonize. dslt3d_2 is a multithreaded CPU path for one radius that uses the same direction
 * tables and weights from gaussian1D or mean1D, with threads from newThreadArray and startAndJoin.
 */
import com.nativelibs4java.opencl.CLBuffer;
import com.nativelibs4java.opencl.CLContext;
import com.nativelibs4java.opencl.CLEvent;
import com.nativelibs4java.opencl.CLImage3D;
import com.nativelibs4java.opencl.CLImageFormat;
import com.nativelibs4java.opencl.CLKernel;
import com.nativelibs4java.opencl.CLMem;
import com.nativelibs4java.opencl.CLProgram;
import com.nativelibs4java.opencl.CLQueue;
import com.nativelibs4java.opencl.JavaCL;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.bridj.Pointer;

public class DSLT3D_LINE2_CL implements PlugInFilter {
	ImagePlus imp_;

	/**
	 * Radii of the line filter, seeded from Prefs; run walks r from r_max_ down to r_min_ in steps
	 * of r_step_.
	 */
	int r_max_ = (int)Prefs.get("r_max.int", 5);
	int r_min_ = (int)Prefs.get("r_min.int", 5);
	int r_step_ = (int)Prefs.get("r_step.int",2);

	/**
	 * Angular resolution: the direction step is π/(2·quality_), so 2 gives 45° steps and 13
	 * first-pass directions.
	 */
	int quality_= (int)Prefs.get("quality.int", 2);

	/**
	 * Passed to the binarize kernel in run, and in dslt3d_2 added to the mean response before the
	 * threshold test.
	 */
	double const_ = Prefs.get("const.double", 10.); //contrast
	int filtertype = (int)Prefs.get("ftype.int", 0); //0=gaussian,1=mean
	/**
	 * When true, noise runs ImageJ's Skeletonize on each result slice, then prunes a second time
	 * if branchdeletion is also set.
	 */
	boolean skeletonize = Prefs.get("skel.boolean", false);

	/**
	 * Index into noisemethods; noise uses 0 for the 3x3 isolated-pixel test and 1 for the 5x5
	 * test.
	 */
	int noisenum = (int)Prefs.get("Noise canceling method2.int", 0);	//0=1pixel, 1=5pixel
	
	String[] noisemethods = {"1px","5px"};
	String[] cgap= {"None","1px","2px"};//for int: closegap, 0=None(defaut),1=1px, 2=2px
	/**
	 * Dialog selections as labels; showDialog maps them back to filtertype, closegap and noisenum,
	 * and run puts cgapS and noisemethod into the result title.
	 */
	String noisemethod;
	String ftype_, cgapS;
	boolean branchdeletion = Prefs.get("branch.boolean", false);
	int closegap = (int)Prefs.get("closegap.int", 0);
	/**
	 * Upper bound on worker threads for dslt3d_2; it has no dialog field, and newThreadArray also
	 * caps it by the processor count.
	 */
	int thread_num_ = (int)Prefs.get("thread_num.int", 8);

	/**
	 * Keeps the image and accepts 8-bit grayscale, 16-bit and 32-bit input; run ignores its
	 * processor argument and reads the whole hyperstack through imp_.
	 */
	@Override
	public int setup(String arg, ImagePlus imp) {
		imp_ = imp;
		return DOES_8G | DOES_16 | DOES_32;
	}

	
	/**
	 * Returns false on cancel with fields unchanged; otherwise every value is stored back to
	 * Prefs. noisemethod and cgapS are set only here, so run must call this before building the
	 * title.
	 */
	private boolean showDialog() {
		String[] ftypes ={"GAUSSIAN", "MEAN"};
		GenericDialog gd = new GenericDialog("DSLT3D_LNE parameter");
		gd.addNumericField("Radius_r_max", r_max_, 0);
		gd.addNumericField("Radius_r_min", r_min_, 0);
		gd.addNumericField("Radius_r_step gap", r_step_, 0);
		gd.addNumericField("Rotation angle", quality_, 0);
		gd.addNumericField("Weight (high = less sensitive)", const_, 1);
		gd.addChoice("Filter", ftypes, ftypes[filtertype]);
		gd.addCheckbox("Skeletonize", skeletonize);
		gd.addRadioButtonGroup("Close gap", cgap, 3, 3, cgap[closegap] );
		gd.addRadioButtonGroup("Noise canceling method", noisemethods, 2, 2,noisemethods[noisenum]);
		gd.addCheckbox("Delete Branch", branchdeletion);
		gd.showDialog();
		if (gd.wasCanceled())
			return false;
		// GenericDialog hands values back in the order fields were added, so these reads must
		// follow the add calls above exactly.
		r_max_ = (int)gd.getNextNumber();
		r_min_ = (int)gd.getNextNumber();
		r_step_ = (int)gd.getNextNumber();
		quality_ = (int)gd.getNextNumber();
		const_ = gd.getNextNumber();
		ftype_=ftypes[gd.getNextChoiceIndex()];
		skeletonize=gd.getNextBoolean();
		cgapS=gd.getNextRadioButton();//for int:closegap is set as, 0=None(defaut),1=1px, 2=2px
		noisemethod=gd.getNextRadioButton();
		branchdeletion=gd.getNextBoolean();
		Prefs.set("r_max.int", r_max_);
		Prefs.set("r_min.int", r_min_);
		Prefs.set("r_step.int",r_step_);
		Prefs.set("quality.int", quality_);
		Prefs.set("const.double", const_);
		Prefs.set("skel.boolean", skeletonize);
		Prefs.set("branch.boolean", branchdeletion);
		// Translate the chosen labels back to the integer codes that run and noise switch on and
		// that Prefs keeps.
		if("GAUSSIAN".equals(ftype_)) {filtertype=0;}
		else if("MEAN".equals(ftype_)) {filtertype=1;}
		Prefs.set("ftype.int", filtertype);
		if("None".equals(cgapS)) {closegap=0;} 
		else if("1px".equals(cgapS)){closegap=1;}
		else if("2px".equals(cgapS)) {closegap=2;}
		Prefs.set("closegap.int", closegap);
		if("1px".equals(noisemethod)) {noisenum=0;}
		else if("5px".equals(noisemethod)) {noisenum=1;}
		Prefs.set("Noise canceling method2.int",noisenum);
		// Keeps a nonpositive stored thread count from reaching newThreadArray.
		if (thread_num_ <= 0) thread_num_ = 1;
		Prefs.set("thread_num.int",thread_num_);
		return true;
	}
	
	/**
	 * Processes every channel and frame of imp_ on the GPU and shows a new 8-bit hyperstack of the
	 * same dimensions. Context, queue, kernels and the three voxel buffers are made once and
	 * reused; the 3D input image and depth-weight buffer are made per volume. Each enqueue waits
	 * on the previous event and is followed by queue.finish, so kernels run strictly one after
	 * another.
	 */
	@Override
	public void run(ImageProcessor ip) {
		if(showDialog()==false)return;
		// Invalid parameters end the run silently. r_min_ may still be 0 or negative; the radius
		// loop stops once r reaches 0.
		if (quality_ < 1)
			return;
		if (r_max_ < 1)
			return;
		if (r_min_ > r_max_)
			return;
		if (r_step_ < 1)
			return;

		int [] dims = imp_.getDimensions();
		int width  = dims[0];
		int height = dims[1];
		int channels = dims[2];
		int slices = dims[3];
		int frames = dims[4];
		int bit_depth = imp_.getBitDepth();
		// The title records the parameters; the result is 8-bit whatever the input depth.
		ImagePlus imp_final_result = IJ.createHyperStack("r_max; " + String.valueOf(r_max_) + "    r_min; " + String.valueOf(r_min_)
				+ "    r_step; " + String.valueOf(r_step_) + "    quality; "+ String.valueOf(quality_) + "    C; " + String.valueOf(const_)  
				+ "    Close gap; "+ cgapS + "    Noise deletion; "+ noisemethod
				+ "    branchdeletion; "+ String.valueOf(branchdeletion), width,  height, channels, slices, frames, 8);

		ImageStack stack = imp_.getStack();
		ImageStack final_stack = imp_final_result.getStack();


		// Only the first device of the chosen context is logged and checked for memory.
		CLContext context = JavaCL.createBestContext();
		CLQueue queue = context.createDefaultQueue();
		ByteOrder byteOrder = context.getByteOrder();

		int image_size = width * height * slices;
		
		IJ.log("====");
		IJ.log("Platform: " + context.getPlatform().getName());
		IJ.log("Device: " + context.getDevices()[0].getName());
		IJ.log("MaxDim: " + context.getDevices()[0].getMaxWorkItemDimensions());
		IJ.log("MaxW: " + context.getDevices()[0].getImage3DMaxWidth());
		IJ.log("MaxH: " + context.getDevices()[0].getImage3DMaxHeight());
		IJ.log("MaxD: " + context.getDevices()[0].getImage3DMaxDepth());
		IJ.log("W: " + width);
		IJ.log("H: " + height);
		IJ.log("D: " + slices);
		long max_mem = context.getDevices()[0].getGlobalMemSize();
		// Three 4-byte values per voxel for MAX_buffer, MIN_buffer and depth_buffer; e.g.
		// 512×512×100 voxels gives 26,214,400 × 12 = 314,572,800 bytes. The input image and
		// direction table are not counted.
		long alloc_mem = (long)image_size * 3 * 4;
		double alloc_proportion = ((double)alloc_mem / max_mem) * 100;
		IJ.log("MaxMemAllocSize: " + String.format("%,d", max_mem) +" byte");
		IJ.log("MemAllocSize: " + String.format("%,d", alloc_mem) + " byte  (" + String.format("%.2f", alloc_proportion) + "%)");

		// Nothing but the queue and context exists yet, so only those are released.
		if (alloc_mem > max_mem) {
			IJ.log("Insufficient GPU memory!");
			queue.release();
			context.release();
			return;
		}
		
		// Host staging buffer for one volume, filled plane by plane in z-major order; its position
		// is rewound after each volume.
		FloatBuffer image_buffer = FloatBuffer.allocate(image_size);
		CLBuffer<Float> MAX_buffer = context.createFloatBuffer(CLMem.Usage.InputOutput, image_size);
		CLBuffer<Float> MIN_buffer = context.createFloatBuffer(CLMem.Usage.InputOutput, image_size);
		CLBuffer<Integer> depth_buffer = context.createIntBuffer(CLMem.Usage.InputOutput, image_size);
		CLImageFormat imageFormat = new CLImageFormat(CLImageFormat.ChannelOrder.R, CLImageFormat.ChannelDataType.Float);

		// The kernel source is read from dslt.cl in the plugins folder. A read failure is logged
		// and ends the run.
		String path = IJ.getDirectory("plugins") + File.separator + "dslt.cl";
		File file = new File(path);
		String src;
		try{
			src = FileUtils.readFileToString(file);
		} catch(IOException e) {
			// The buffers made above are released too, since the run ends here.
			IJ.log("Cannot read " + path);
			depth_buffer.release();
			MIN_buffer.release();
			MAX_buffer.release();
			queue.release();
			context.release();
			return;
		}
		// create program
		CLProgram program = context.createProgram(new String[] { src });
		// These names must match kernel functions in dslt.cl.
		CLKernel DSLT_MAX_kernel = program.createKernel("dslt_max");
		CLKernel DSLT_dif_kernel = program.createKernel("dslt_l2");
		CLKernel DSLT_binarize_kernel = program.createKernel("dslt_binarize");
		CLKernel DSLT_elem_min_kernel = program.createKernel("dslt_elem_min");
		
		double maxval = 1.0;
		if(bit_depth==8) maxval=255.0;
		if(bit_depth==16) maxval=65535.0;
		
		int quality = quality_;
		// Directions cover half a sphere: a pole entry plus 2q−1 latitudes (dq up to (2q−1)·dq,
		// below π) times 2q longitudes (0 up to below π). For quality 2, dq is 45° and knum =
		// 2·2·3+1 = 13.
		double dq = Math.PI / 2.0 / quality;
		double[] slatitable = new double [quality*2*(2*quality-1)+1];
		double[] clatitable = new double [quality*2*(2*quality-1)+1];
		double[] slongitable = new double [quality*2*(2*quality-1)+1];
		double[] clongitable = new double [quality*2*(2*quality-1)+1];
		double[] sintable = new double[quality*2];
		double[] costable = new double[quality*2];
		int knum=quality*2*(2*quality-1)+1;
		
		// four direction values per table entry
		Pointer<Float> table_pointer = Pointer.allocateFloats(knum * 4).order(byteOrder);

		slatitable[0] = 0.0;
		clatitable[0] = 1.0;
		slongitable[0] = 0.0;
		// Since sin lat is 0, this entry's direction is (0,0,1) whatever the longitude is, but the
		// rotated vectors of the second pass need cos long = 1.
		clongitable[0] = 1.0;
		table_pointer.setFloats(new float[]{(float)slatitable[0], (float)clatitable[0], (float)slongitable[0], (float)clongitable[0]});
		for (int j = 0; j < quality * 2; j++) {
			for (int k = 1; k < quality * 2; k++) {
				// kk packs (longitude j, latitude k) after the pole: for quality 2, j=1, k=2 gives
				// 1·3+1+1 = 5, and j=3, k=3 gives 12 = knum−1.
				int kk = j * (2*quality-1) + (k-1) + 1;
				slatitable[kk] = Math.sin(dq * k);
				clatitable[kk] = Math.cos(dq * k);
				slongitable[kk] = Math.sin(dq * j);
				clongitable[kk] = Math.cos(dq * j);
				// Entry kk occupies floats 4·kk to 4·kk+3 of table_buffer, which goes only to
				// dslt_l2.
				table_pointer.set(4*kk, (float)slatitable[kk]);
				table_pointer.set(4*kk+1, (float)clatitable[kk]);
				table_pointer.set(4*kk+2, (float)slongitable[kk]);
				table_pointer.set(4*kk+3, (float)clongitable[kk]);
			}
		}
		CLBuffer<Float> table_buffer = context.createFloatBuffer(CLMem.Usage.Input, table_pointer);
		// Half a turn of rotation angles, 0 to (2q−1)·dq, passed one at a time to dslt_l2.
		for (int k = 0; k < quality * 2; k++) {
			sintable[k] = Math.sin(dq * k);
			costable[k] = Math.cos(dq * k);
		}

		for(int t_index=0; t_index<frames; t_index++) {
			for(int c_index=0; c_index<channels; c_index++) {
					// フィルタ処理
					// 入力用ImageProcessor (入力画像)
					ImageProcessor[] ip_input = new ImageProcessor[slices];
					// 出力用ImageProcessor (結果画像)
					ImageProcessor[] ip_output = new ImageProcessor[slices];
					
					for(int z_index=0; z_index<slices; z_index++) {
						// getStackIndex is 1-based in channel, slice and frame; both images share
						// dimensions, so the same indices pair input and output planes.
						ip_input[z_index] = stack.getProcessor(imp_.getStackIndex(c_index+1, z_index+1, t_index+1));
						ip_output[z_index] = final_stack.getProcessor(imp_final_result.getStackIndex(c_index+1, z_index+1, t_index+1));
					}
					
					// push data into linear buffer
					for(int z_index=0; z_index<slices; z_index++) {
						// getf returns the raw value as float, so 8- and 16-bit data keep their
						// original scale.
						for(int i=0;i<width*height;i++){
							image_buffer.put(ip_input[z_index].getf(i));
						}
					}
					CLImage3D imageSource = context.createImage3D(CLMem.Usage.Input, imageFormat, width, height, slices, 0, 0, image_buffer, true);
					// make pointers
					Pointer<Float> MAX_pointer = Pointer.pointerToFloats(new float[]{Float.MAX_VALUE});
					Pointer<Float> min_pointer = Pointer.pointerToFloats(new float[]{0.0f});

					// make Events
					CLEvent Zero_fill_Event = MAX_buffer.fillBuffer(queue, min_pointer);
					CLEvent MAX_fill_Event = MIN_buffer.fillBuffer(queue, MAX_pointer, Zero_fill_Event);
					queue.finish();
					CLEvent final_Event = MAX_fill_Event;
					
					// make pointers
					Pointer<Float> dep_pointer = Pointer.allocateFloats(r_max_ + 1).order(byteOrder);
					CLBuffer<Float> deptable_buffer = context.createFloatBuffer(CLMem.Usage.InputOutput, r_max_ + 1);

					//Do DSLT for each r
					for (int r = r_max_; r >= r_min_; r = (r != r_min_ && r - r_step_ < r_min_) ? r_min_ : r - r_step_){
						// Covers r_min_ ≤ 0: r_min 0 with step 2 gives 5, 3, 1, then 0 breaks,
						// since a filter needs r ≥ 1.
						if (r <= 0) break;

						double[] f;
						switch (filtertype) {
						case 1:f = mean1D(r);
						break;
						default:f = gaussian1D(r);
						break;
						}
						if ( f == null ) continue;

						// f[r] is the centre weight; f[r+1..2r] mirror f[r−1..0], so one side
						// suffices.
						for (int j = 0; j <= r; j++)
							dep_pointer.set(j, (float)f[r+j]);
						
						// Written without blocking after the previous event; finish ensures the
						// weights are on the device before dslt_max reads them.
						CLEvent Dep_fill_Event = deptable_buffer.write(queue, dep_pointer, false,final_Event);
						queue.finish();
						final_Event = Dep_fill_Event;

						long startTime = System.nanoTime();
						// First pass: one dslt_max launch per table entry with the unit vector
						// (sin lat·cos long, sin lat·sin long, cos lat), the radius, the entry
						// index j and the y and z strides width and width·height.
						for (int j = 0; j < knum; j++){
							float tmpdx = (float)(slatitable[j] * clongitable[j]);
							float tmpdy = (float)(slatitable[j] * slongitable[j]);
							float tmpdz = (float)clatitable[j];
							DSLT_MAX_kernel.setArgs(imageSource, MAX_buffer, depth_buffer, deptable_buffer, r, j, tmpdx, tmpdy, tmpdz, width, height*width);
							CLEvent maxEvent = DSLT_MAX_kernel.enqueueNDRange(queue, new int[]{width, height, slices}, final_Event);
							queue.finish();
							final_Event = maxEvent;							
						} 
						
						// MAX_buffer is reset to 0 between the passes; depth_buffer is not reset
						// and is passed on to dslt_l2.
						CLEvent MAX_clear_Event = MAX_buffer.fillBuffer(queue, min_pointer);
						queue.finish();
						final_Event = MAX_clear_Event;			

						// Second pass: one dslt_l2 launch per rotation angle, with the full
						// direction table and the angle count 2·quality.
						for (int j = 0; j < quality * 2; j++) {
							float costable_val = (float)costable[j];
							float sintable_val = (float)sintable[j];
							DSLT_dif_kernel.setArgs(imageSource, MAX_buffer, depth_buffer, deptable_buffer, table_buffer, r, quality*2, costable_val, sintable_val, width, height*width);
							CLEvent Difl2Event = DSLT_dif_kernel.enqueueNDRange(queue, new int[]{width, height, slices}, final_Event);
							queue.finish();
							final_Event = Difl2Event;
						}
						
						// MIN_buffer is filled only once per volume, so it carries across all
						// radii while MAX_buffer is reset for each.
						DSLT_elem_min_kernel.setArgs(MAX_buffer, MIN_buffer,  width, height*width);
						CLEvent Elem_min_Event = DSLT_elem_min_kernel.enqueueNDRange(queue, new int[]{width, height, slices}, final_Event);
						queue.finish();
						final_Event = Elem_min_Event;

					  	long endTime = System.nanoTime();
					  	// Timing covers both passes and the element-wise step, each finished
					  	// before the next starts.
					  	IJ.log("r: " + r + "  time: " + (float)(endTime - startTime)/1000000.0 + "msec");
					}

					// MIN_buffer is passed as both input and output, together with the source
					// image and const_.
					DSLT_binarize_kernel.setArgs(imageSource, MIN_buffer, MIN_buffer, (float)const_, width, height*width);
					CLEvent Binarize_Event = DSLT_binarize_kernel.enqueueNDRange(queue, new int[]{width, height, slices}, final_Event);

					Pointer<Float> out = MIN_buffer.read(queue, Binarize_Event);
					
					for(int z_index=0; z_index<slices; z_index++) {
						for(int i=0;i<width*height;i++){
							float val = out.get(z_index * (width * height) + i);
							// A kernel value of 1 becomes 255 and 0 stays 0, the two values that
							// noise tests for.
							ip_output[z_index].set(i, (int)(val*255.0));
						}
					}
					// put advances the position and capacity is one volume, so without rewinding
					// the next volume's first put would throw BufferOverflowException.
					image_buffer.position(0);
					deptable_buffer.release();
					imageSource.release();
				}
		}
		// Releases what this run created on the device.
		table_buffer.release();
		DSLT_elem_min_kernel.release();
		DSLT_binarize_kernel.release();
		DSLT_dif_kernel.release();
		DSLT_MAX_kernel.release();
		program.release();
		depth_buffer.release();
		MIN_buffer.release();
		MAX_buffer.release();
		queue.release();
		context.release();
		
		// Post-processing runs on the host after the device objects are released; progress
		// advances once per channel and frame.
		int progressBarMax = channels*frames;
		int count = 0;
		IJ.showProgress(0.0);
			
		for(int i = 0; i < frames; i++) {//time
			for(int j = 0; j < channels; j++) {//channel
				for(int z = 0; z < slices; z++) {//z
					ImageProcessor ip1 = stack.getProcessor(imp_.getStackIndex(j+1, z+1, i+1));
					// The cast holds because the result hyperstack was created with bit depth 8.
					ByteProcessor ip2 = (ByteProcessor)final_stack.getProcessor(imp_final_result.getStackIndex(j+1, z+1, i+1));
					noise(ip1,ip2,noisenum);
				}
				count++;
				IJ.showProgress((double)count / progressBarMax);
				}
		}
		
		imp_final_result.show();
	}


	/**
	 * CPU detector for a single radius r_max: each voxel gets the direction of strongest weighted
	 * line sum, then sums along 2·quality lines perpendicular to it, and is marked when its value
	 * exceeds their average plus const01. imp_output must have imp_input's dimensions. Each slice
	 * is split across threads that pull pixel indices from a shared counter.
	 */
	public void dslt3d_2(ImagePlus imp_input, ImagePlus imp_output, int r_max, int quality, double const01,int filtertype){
		if (r_max < 1) return;
		if(quality<1) return;
		int r = r_max;
		double[] f;
		switch(filtertype){
		case 0:f = gaussian1D(r_max);
		break;
		case 1:f = mean1D(r_max);
		break;
		//0=Gaussian (default), 1=Mean
		default:f = gaussian1D(r_max);
		break;
		}
		if ( f == null ) return;

		// start time
		long startTime=System.currentTimeMillis();
		double dq = Math.PI / 2.0 / quality;
		double[] slatitable = new double [quality*2*(2*quality-1)+1];
		double[] clatitable = new double [quality*2*(2*quality-1)+1];
		double[] slongitable = new double [quality*2*(2*quality-1)+1];
		double[] clongitable = new double [quality*2*(2*quality-1)+1];
		double[] sintable = new double[quality*2];
		double[] costable = new double[quality*2];
		int knum=quality*2*(2*quality-1)+1;

		slatitable[0] = 0.0;
		clatitable[0] = 1.0;
		slongitable[0] = 0.0;
		clongitable[0] = 1.0;
		for (int j = 0; j < quality * 2; j++) {
			for (int k = 1; k < quality * 2; k++) {
				slatitable[j * (2*quality-1) + (k-1) + 1] = Math.sin(dq * k);
				clatitable[j * (2*quality-1) + (k-1) + 1] = Math.cos(dq * k);
				slongitable[j * (2*quality-1) + (k-1) + 1] = Math.sin(dq * j);
				clongitable[j * (2*quality-1) + (k-1) + 1] = Math.cos(dq * j);
			}
		}
		for (int k = 0; k < quality * 2; k++) {
			sintable[k] = Math.sin(dq * k);
			costable[k] = Math.cos(dq * k);
		}
		
		int [] dims = imp_input.getDimensions();
		int width  = dims[0];
		int height = dims[1];
		int channels = dims[2];
		int slices = dims[3];
		int frames = dims[4];

		ImageStack inputstack = imp_input.getStack();
		ImageStack outputstack = imp_output.getStack();

		IJ.showProgress(0.0);
		int step = 0;
		int i_size_3d = slices * height * width;
		int i_size_2d = height * width;
		for(int i = 0; i < frames; i++) {
			for(int j = 0; j < channels; j++) {
	
				// フィルタ処理
				// 入力用ImageProcessor (入力画像)
				ImageProcessor[] ip_input = new ImageProcessor[slices];
				// 出力用ImageProcessor (結果画像)
				ImageProcessor[] ip_output = new ImageProcessor[slices];

				//オリジナルのmax for 3d
				float[] o_data = new float [i_size_3d];
				//最終結果のバイナリ
				byte[] bi_data = new byte [i_size_3d];
				
				for(int z = 0; z < slices; z++) {
					ip_input[z] = inputstack.getProcessor(imp_input.getStackIndex(j+1, z+1, i+1)); 
					ip_output[z] = outputstack.getProcessor(imp_output.getStackIndex(j+1, z+1, i+1)); 
				}

				for(int z = 0; z < slices; z++) {
					for(int k = 0; k < width*height; k++) {
						o_data[z * (width*height) + k] = ip_input[z].getf(k);
					}
				}

				for(int z_index = 0; z_index < slices; z_index++) {
					// Copied because the anonymous Thread captures it and a loop variable that
					// changes is not effectively final.
					int z = z_index;
					// A fresh counter per slice hands each pixel index to exactly one thread, and
					// each thread writes only its own bi_data entries; o_data is only read.
					AtomicInteger ai = new AtomicInteger(0);
					Thread[] threads = newThreadArray();
					for (int ithread = 0; ithread < threads.length; ithread++) {
						threads[ithread] = new Thread() {
							{
								setPriority(Thread.NORM_PRIORITY);
							}
							@Override
							public void run() {
								for (int index = ai.getAndIncrement(); index < i_size_2d; index = ai.getAndIncrement()) {
									int x = index % width;
									int y = index / width;
									// max starts at −1, so a direction is kept only if its sum
									// exceeds −1; if none does, the stored angles stay 0, every
									// rotated offset becomes 0 and the second pass samples (x, y,
									// z) alone.
									double max = -1.0;
									double max_slongi = 0.0;
									double max_slati = 0.0;
									double max_clongi = 0.0;
									double max_clati = 0.0;
									double value = o_data[z * i_size_2d + y * width + x];
									for (int dir = 0; dir < knum; dir++) {
										double sum = 0.0;
										double dx = slatitable[dir] *  clongitable[dir];
										double dy = slatitable[dir] *  slongitable[dir];
										double dz = clatitable[dir];
										for (int k = -r; k <= r; k++) {
											// Adding 0.5 then truncating rounds to nearest for
											// non-negative positions; positions outside the volume
											// are clamped, so borders repeat the outermost voxel.
											int xx = (int) (x + k * dx + 0.5);
											int yy = (int) (y + k * dy + 0.5);
											int zz = (int) (z + k * dz + 0.5);
											if (xx < 0) xx = 0; else if (xx >= width) xx = width - 1;
											if (yy < 0) yy = 0; else if (yy >= height) yy = height - 1;
											if (zz < 0) zz = 0; else if (zz >= slices) zz = slices - 1;
											sum += o_data[zz * i_size_2d + yy * width + xx] * f[r + k];
										} 
										
										if (max < sum){
											max = sum;
											max_slati = slatitable[dir];
											max_slongi = slongitable[dir];
											max_clati = clatitable[dir];
											max_clongi = clongitable[dir];
										} 
									}

									// mean accumulates weighted sums over all 2q rotated lines and
									// is divided by 2q only in the threshold test.
									max = -1.0;
									double mean = 0.0;
									for (int dir = 0; dir < quality*2 ; dir++) {
										double cosc = costable[dir];
										double sinc = sintable[dir];
										for (int k = -r; k <= r; k++) {

											//rotation vector
											double dx = (cosc * max_clati * max_clongi - sinc * max_slongi) + (0 * max_slati * max_clongi); 
											double dy = (cosc * max_clati * max_slongi + sinc * max_clongi) + (0 * max_slati * max_slongi);
											double dz = (-cosc * max_slati) + (0 * max_clati); 

											int rx = (int) (x + k * dx + 0.5);
											int ry = (int) (y + k * dy + 0.5);
											int rz = (int) (z + k * dz + 0.5);

											if (rx < 0) rx = 0; else if (rx >= width) rx = width - 1;
											if (ry < 0) ry = 0; else if (ry >= height) ry = height - 1;
											if (rz < 0) rz = 0; else if (rz >= slices) rz = slices - 1;

											mean += o_data[rz * i_size_2d + ry * width + rx] * f[r + k];
										}
									}

									// foreground if the voxel exceeds the mean line response plus the weight
									if (value > (mean / (quality * 2)+const01)) {
										// E.g. quality 2 with summed responses 400 gives an
										// average of 100, so with const01 10 the voxel must exceed
										// 110.
										bi_data[z * i_size_2d + y * width + x] = (byte) 255;
									}else{
										bi_data[z * i_size_2d + y * width + x] = 0;
									}
								}
							}
						};
					}
					// Blocks until every pixel of slice z is done before the next slice starts.
					startAndJoin(threads);
					step++;   
					IJ.showProgress((double)step/slices);
				}

				for(int z1 = 0; z1 < slices; z1++) {
					for(int k = 0; k < width*height; k++) {
					// Only marked voxels are written, so other output pixels keep their prior
					// values; an 8-bit processor stores −1 as 255.
					if (bi_data[z1 * (width*height) + k] == (byte)255) ip_output[z1].set(k,-1);
					}
				}
			}
		}	
		
		
		long endTime=System.currentTimeMillis();
		IJ.log((float)(endTime-startTime)/1000.0 +"sec");	
	}

	/**
	 * Processor count capped by thread_num_, at least 1; the array holds no threads yet and the
	 * caller fills it before startAndJoin.
	 */
	private Thread[] newThreadArray() {
		int n_cpus = Runtime.getRuntime().availableProcessors();
		if (n_cpus > thread_num_) {
			n_cpus = thread_num_;
		}
		if (n_cpus <= 0) {
			n_cpus = 1;
		}
		return new Thread[n_cpus];
	}

	/** Starts all threads and waits until they have finished. */
	public static void startAndJoin(Thread[] threads) {
		for (int ithread = 0; ithread < threads.length; ++ithread) {
			threads[ithread].setPriority(Thread.NORM_PRIORITY);
			threads[ithread].start();
		}
		try {
			for (int ithread = 0; ithread < threads.length; ++ithread)
			threads[ithread].join();
		} catch (InterruptedException ie) {
			// An interrupt while joining is rethrown unchecked; threads not yet joined keep
			// running.
			throw new RuntimeException(ie);
		}
	}

	/**
	 * Cleans one 2D result slice in place: branch pruning, isolated-pixel removal twice, gap
	 * closing, then skeletonizing with optional second pruning. Pixels are expected to be 0 or
	 * 255; ip1 only supplies dimensions. Windows start at (x, y) with x < xclim and y < yclim, so
	 * a noisemethod other than 0 or 1 leaves both at 0 and skips every scan, though skeletonizing
	 * still runs.
	 */
	public void noise(ImageProcessor ip1, ByteProcessor ip2, int noisemethod) {
		int xclim=0;
		int yclim=0;
		int ww=ip1.getWidth();
		int wh=ip1.getHeight();
		// 5x5 windows reach x+4 and 3x3 windows reach x+2; e.g. width 100 with method 0 gives
		// xclim 97, so windows start at x 0 to 96.
		if(noisemethod==1) {xclim=ww-5;
							yclim=wh-5;
						  }
		if(noisemethod==0) {xclim=ww-3;
							yclim=wh-3;
							}
		//branchdeletion
		if(branchdeletion) {
			boolean branchdelete = true;
			// Rescans until a pass changes nothing. A sum of 255 means only the centre is lit and
			// 510 means it has one lit neighbour; such a window is cleared entirely, so a thin
			// open chain is shortened from its end on each pass.
			while(branchdelete) {
				branchdelete=false;
				for (int x = 0 ; x < xclim; x++) {
					for (int y = 0; y < yclim; y++) {
						int a1 = (int)ip2.get(x  , y);
						int a2 = (int)ip2.get(x  , y+1);
						int a3 = (int)ip2.get(x  , y+2);
						int b1 = (int)ip2.get(x+1, y);
						int b2 = (int)ip2.get(x+1, y+1);
						int b3 = (int)ip2.get(x+1, y+2);
						int c1 = (int)ip2.get(x+2, y);
						int c2 = (int)ip2.get(x+2, y+1);
						int c3 = (int)ip2.get(x+2, y+2);
						if(b2==255) {
							if(a1+a2+a3+b1+b2+b3+c1+c2+c3 == 255+255 || a1+a2+a3+b1+b2+b3+c1+c2+c3 == 255) {
								ip2.set(x  , y   , 0);
								ip2.set(x  , y+1 , 0);
								ip2.set(x  , y+2 , 0);
								ip2.set(x+1, y   , 0);
								ip2.set(x+1, y+1, 0);
								ip2.set(x+1, y+2 , 0);
								ip2.set(x+2, y   , 0);
								ip2.set(x+2, y+1 , 0);
								ip2.set(x+2, y+2 , 0);
								branchdelete=true;
							}
						}
					}
				}
			} //while end
		} //if end
		//1px erode, if there is isolate 1pixel noise elements				
		for (int repeat = 1; repeat <= 2 ; repeat++) {
		for (int x = 0; x < xclim; x++) {
			for (int y = 0; y < yclim; y++) {
				int count = 0;
				int centrelit = 0;
				// 5x5 test on a plus shape centred at (x+2, y+2): if all 16 cells in the sum
				// around it are 0 and any plus cell is lit, the whole plus is cleared.
				if(noisemethod==1) {
					int aa1 = (int)ip2.get(x  , y);
					int aa2 = (int)ip2.get(x+1, y);
					int aa3 = (int)ip2.get(x+2, y);
					int aa4 = (int)ip2.get(x+3, y);
					int ab1 = (int)ip2.get(x  , y+1);
					int ab2 = (int)ip2.get(x+1, y+1);
					int ab3 = (int)ip2.get(x+3, y+1);
					int ab4 = (int)ip2.get(x+4, y+1);
					int ac1 = (int)ip2.get(x  , y+2);
					int ac2 = (int)ip2.get(x+4, y+2);
					int ad1 = (int)ip2.get(x  , y+3);
					int ad2 = (int)ip2.get(x+1, y+3);
					int ad3 = (int)ip2.get(x+3, y+3);
					int ad4 = (int)ip2.get(x+4, y+3);
					int ae1 = (int)ip2.get(x+1, y+4);
					int ae2 = (int)ip2.get(x+2, y+4);
					int ae3 = (int)ip2.get(x+3, y+4);
					int bb1 = (int)ip2.get(x+2, y+1);
					int bc1 = (int)ip2.get(x+1, y+2);
					int bc2 = (int)ip2.get(x+2, y+2);
					int bc3 = (int)ip2.get(x+3, y+2);
					int bd2 = (int)ip2.get(x+2, y+3);


					//line detecting
					if(aa2+aa3+aa4+ab1+ab2+ab3+ab4+ac1+ac2+ad1+ad2+ad3+ad4+ae1+ae2+ae3==0) {
						if(bb1 == 255) count = count + 1;
						if(bc1 == 255) count = count + 1;
						if(bc2 == 255) count = count + 1;
						if(bc3 == 255) count = count + 1;
						if(bd2 == 255) count = count + 1;
					}
					if(count > 0) {
						ip2.set(x+1, y+2, 0);	
						ip2.set(x+2, y+3, 0);
						ip2.set(x+2, y+2, 0);
						ip2.set(x+2, y+1, 0);
						ip2.set(x+3, y+2, 0);
					}					
					// isolated pixel at (x+1, y+1): all 8 neighbours are background
					if(aa1+aa2+aa3+ab1+bb1+ac1+bc1+bc2==0){
						if(ab2==255) {
							ip2.set(x+1, y+1, 0);
						}
					}		
				}
				if(noisemethod==0) {
					// Counts zeros in the 3x3 window and notes whether the centre (x+1, y+1) is
					// lit; 8 zeros with a lit centre means all 8 neighbours are 0, so the centre
					// is cleared.
					for (int i = x; i <= x+2; i++) {
						for (int j = y ; j <= y+2; j++) {
						// Escape ends noise for this slice, skipping gap closing and skeletonizing
						// too.
						if(IJ.escapePressed()) return;
						int pixel = (int)ip2.get(i,j);
						if(pixel==0) {count = count + 1; }
						if(pixel==255){
							if(i==x+1){if(j==y+1) centrelit = 1;}
						}
					} }
				if(count==8 && centrelit==1) ip2.set(x+1, y+1, 0);
				
				}
			}
		}
		}
		//Noise blank
		if(closegap==1||closegap==2) {
		// Repeats until a pass fills nothing; it only turns 0 into 255, so it ends. Each window
		// checks four orientations: vertical at column x, horizontal at row y, the diagonal from
		// (x, y) and the anti-diagonal from (x+3, y).
		boolean gapfilled = true;
		while(gapfilled) {
		gapfilled = false;
		for (int x = 0; x < xclim; x++) {
			for (int y = 0; y < yclim; y++) {
				int a111 = (int)ip2.get(x  , y);
				int a112 = (int)ip2.get(x  , y+1);
				int a113 = (int)ip2.get(x  , y+2);
				int a114 = (int)ip2.get(x  , y+3);
				int a221 = (int)ip2.get(x+1, y);
				int a411 = (int)ip2.get(x+3, y);
				int a222 = (int)ip2.get(x+1, y+1);
				int a333 = (int)ip2.get(x+2, y+2);
				int a444 = (int)ip2.get(x+3, y+3);
				int b2   = (int)ip2.get(x+2, y);
				int b3   = (int)ip2.get(x+2, y+1);
				int b4   = (int)ip2.get(x+1, y+2);
				// A 1px gap is filled when both ends along the line are lit; with closegap 2, two
				// empty pixels between lit ends three apart are filled too, e.g. (x, y) and (x,
				// y+3) lit with (x, y+1) and (x, y+2) empty.
				if(a112==0) {
					if(a111==255&&a113==255){
						ip2.set(x  , y+1, 255);
						gapfilled = true;
					}
					if(closegap==2) {
						if(a113==0) {
							if(a111+a114==255+255) {
								ip2.set(x  , y+1, 255);
								ip2.set(x  , y+2, 255);
								gapfilled = true;
							}
						}
					}
				}
				if(a221==0) {
					if(a111==255&&b2==255){
						ip2.set(x+1, y, 255);
						gapfilled = true;
					}
					if(closegap==2) {
						if(b2==0) {
							if(a111+a411==255+255) {
								ip2.set(x+1, y, 255);
								ip2.set(x+2, y, 255);
								gapfilled = true;
							}
						}
					}
				}
				if(a222==0) {
					if(a111==255&&a333==255){
						ip2.set(x+1, y+1, 255);
						gapfilled = true;
					}
					if(closegap==2) {
						if(a333==0) {
							if(a111+a444==255+255) {
								ip2.set(x+1, y+1, 255);
								ip2.set(x+2, y+2, 255);
								gapfilled = true;
							}
						}
					}
				}
				if(b3==0) {
					// Anti-diagonal: (x+3, y) and (x+1, y+2) bracket (x+2, y+1); the 2px case uses
					// (x+3, y) and (x, y+3).
					if(a411==255&&b4==255){
						ip2.set(x+2, y+1, 255);
						gapfilled = true;
					}
					if(closegap==2) {
						if(b4==0) {
							if(a411+a114==255+255) {
								ip2.set(x+2, y+1, 255);
								ip2.set(x+1, y+2, 255);
								gapfilled = true;
							}
						}
					}
				}
			}
		}	
		}
		}
		
		
		
		//skeletonize here
		if(skeletonize){
			// The ImagePlus wraps ip2, so the command thins the pixels that the pruning below
			// reads.
			IJ.run(new ImagePlus("",ip2),"Skeletonize","");
			//branchdeletion again after Skeletonize
			if(branchdeletion){		
				// Three rounds of marking, pruning and unmarking. Round 1 marks lit pixels with
				// two or three lit neighbours (3 or 4 × 255) as 250, later rounds only those with
				// three.
				for (int repeat = 1; repeat <= 3; repeat++) {
					for (int x = 0 ; x < xclim; x++) {
						for (int y = 0; y < yclim; y++) {
							int a1 = (int)ip2.get(x  , y);
							int a2 = (int)ip2.get(x  , y+1);
							int a3 = (int)ip2.get(x  , y+2);
							int b1 = (int)ip2.get(x+1, y);
							int b2 = (int)ip2.get(x+1, y+1);
							int b3 = (int)ip2.get(x+1, y+2);
							int c1 = (int)ip2.get(x+2, y);
							int c2 = (int)ip2.get(x+2, y+1);
							int c3 = (int)ip2.get(x+2, y+2);
							if(b2==255) {	
								if(repeat==1) {
									if(a1+a2+a3+b1+b2+b3+c1+c2+c3 == 255+255+255 || a1+a2+a3+b1+b2+b3+c1+c2+c3 == 255+255+255+255) {
										// Marks are written during the scan, so later windows
										// already see 250. Pruning needs a sum of exactly 255 or
										// 510, so a window touching a marked pixel (e.g. 255 + 250
										// = 505) is kept, protecting marked pixels and their
										// neighbours.
										ip2.set(x+1, y+1, 250);
									}
								}
								if(repeat>1) {
									if(a1+a2+a3+b1+b2+b3+c1+c2+c3 == 255+255+255+255) {
										ip2.set(x+1, y+1, 250);
									}
								}
							}
						} //y end
					} //for x end
					boolean branchdelete = true;
					while(branchdelete) {
						branchdelete=false;
						for (int x = 0 ; x < xclim; x++) {
							for (int y = 0; y < yclim; y++) {
								int d1 = (int)ip2.get(x  , y);
								int d2 = (int)ip2.get(x  , y+1);
								int d3 = (int)ip2.get(x  , y+2);
								int e1 = (int)ip2.get(x+1, y);
								int e2 = (int)ip2.get(x+1, y+1);
								int e3 = (int)ip2.get(x+1, y+2);
								int f1 = (int)ip2.get(x+2, y);
								int f2 = (int)ip2.get(x+2, y+1);
								int f3 = (int)ip2.get(x+2, y+2);
								if(e2==255) {
									if(d1+d2+d3+e1+e2+e3+f1+f2+f3 == 255+255 || d1+d2+d3+e1+e2+e3+f1+f2+f3 == 255) {
										ip2.set(x  , y   , 0);
										ip2.set(x  , y+1 , 0);
										ip2.set(x  , y+2 , 0);
										ip2.set(x+1, y  , 0);
										ip2.set(x+1, y+1, 0);
										ip2.set(x+1, y+2 , 0);
										ip2.set(x+2, y   , 0);
										ip2.set(x+2, y+1 , 0);
										ip2.set(x+2, y+2 , 0);
										branchdelete = true;
									}
								}
							}
						}
					} //while branchedeletion end
					// getPixelCount is width × height, so the linear get/set here turn every mark
					// back to 255 before the next round.
					int pixelcount = ip2.getPixelCount();
					for(int k = 0 ; k<pixelcount ; k++) {
						if(ip2.get(k)==250) ip2.set(k, 255);
					}
				} //repeat end
			}			
		}//skeletonize here
	}
	
	
	/**
	 * Normalized Gaussian weights of length 2r+1 centred at index r; null for r < 1. f.length/2 is
	 * r by integer division, so sigma = 0.8 + 0.3·(r−1): r = 5 gives sigma 2.0, s = 8 and an
	 * unnormalized edge weight exp(−25/8) ≈ 0.044.
	 */
	public double[] gaussian1D(int r){
		if ( r < 1 ) return null;
		double[] f = new double[2*r+1];
	
		double sigma = 0.8+0.3*(f.length/2-1);
	
		double s = 2.0 * sigma * sigma;
	
		double sum = 0;
	
		for (int k = 0; k < f.length; k++) {
		int w = k - ( (f.length-1) / 2 );
		f[k] = Math.exp(-1.0 * (w * w) / s);
		sum += f[k];
		}
		// After this the weights sum to 1, so a uniform region of value v gives a line response of
		// v.
		for (int k = 0; k < f.length; k++) {
		f[k] /= sum;
		}
		return f;
	}
	
	/**
	 * Box weights 1/(2r+1), e.g. r = 3 gives seven weights of 1/7; null for r < 1, like
	 * gaussian1D.
	 */
	public double[] mean1D(int r){
		if ( r < 1 ) return null;
		double[] f = new double[2*r+1];
		for (int k = 0; k < f.length; k++) {
		f[k] = 1.0/f.length;
		}
		return f;
	}
			
}
