/*
 * Converts between RAS patient coordinates and voxel indices of volumes described by an origin and
 * three RAS direction vectors, and wraps short arrays as in-memory volumes. A property read once
 * at class load picks corner or center pixel addressing, and every conversion passes the origin
 * through getVolGeometry, which under the corner convention shifts it back by half a voxel in the
 * XY plane, so the matrices, center, index and containment results all use the same corrected
 * origin. Other helpers derive a tilt angle, a ray step size, and rescale and window values from
 * volume tags. The nested volume classes either forward metadata to a wrapped volume info or
 * answer from fixed values and copied geometry.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.XjMemVolume;
import com.ge.med.idc.XjTagValue;
import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.jnu.JnMatrix4d;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpPropertiesManager;

/**
 * Helper class with static methods to create volumes and convert between RAS and voxel coordinates
**/
public class XjVolumeUtils
{
    /**
     * Threshold below which getViewStepSize treats a component of the normalized voxel-space view
     * vector as zero.
     */
    public static final double ZERO=1e-10;

    /**
     * Set once by the static initializer and read by getVolGeometry; true means the stored origin
     * is taken as a voxel center and is shifted half a voxel back in X and Y before use.
     */
    private static boolean pixelAddressingConventionCorner = true;

    /**
     * Runs when the class loads, so the convention is fixed for the life of the class and later
     * property changes are not seen.
     */
    static
    {
        // parse property: jami.pixeladdressing 
        String pixaddressing = XpPropertiesManager.getProperty("jami.pixeladdressing","corner").trim().toLowerCase();

        // The comparison is made after trimming and lowercasing, so only a value equal to "center"
        // in any letter case selects the center convention; any other value keeps the corner
        // default.
        if ( !pixaddressing.equals("center") ) {
            // default is corner convention...
            pixelAddressingConventionCorner = true;
        } else {
            // center convention
            pixelAddressingConventionCorner =false;
        }

    }

    /**
     *  Calculate the volume tilt for a given volume geometry.
     *  <p>
     *  The method MUST return 0.0 when the volume geometry is orthonormal;
     *  otherwise the tilt angle will not be zero for the following cases:</p>
     *  <ul>
     *  <li> The volume has slices that are not parallel with its XY plane</li>
     *  <li> The volume has a perspective transform</li>
     *  <li> The volume has a shear distortion</li>
     *  <li> The volume has an unknown scaling factor included in the voxel size fields</li>
     *  </ul>
    **/
    public static double calculateTilt(XjVolumeGeometry vol)
    {
        //
        //                 y = -z
        //                 |
        //                 |/
        //         -x ----------- x
        //               /|
        //             y  z
        //
        //  Screen:  x is to the right, y is down      v
        //                                             |
        //                                             |
        //                                       u------


        // Get vol direction vectors
        double[] dir_x=vol.getXDirectionRAS(null);
        // The direction vectors carry voxel spacing in their lengths, so their norms give the RAS
        // voxel sizes used below.
        double[] dir_y=vol.getYDirectionRAS(null);
        double[] dir_z=vol.getZDirectionRAS(null);
        int[] dims=vol.getVolumeDimensions(null);

        // Stays 0 when any axis has zero extent, because the angle computation is skipped in that
        // case.
        double tilt=0.0;
        double ras_spx = JnVector3d.length(dir_x);
        double ras_spy = JnVector3d.length(dir_y);
        double ras_spz = JnVector3d.length(dir_z);

        // Extent along each axis is voxel size times voxel count; a zero-length direction or a
        // zero dimension makes it 0.
        double ras_dx = ras_spx*dims[0];
        double ras_dy = ras_spy*dims[1];
        double ras_dz = ras_spz*dims[2];

        // Skip volumes with zero extent
        if ( ras_dx>0 && ras_dy>0 && ras_dz>0 )
        {
            // we must remove 90 degrees from the result in order to report the tilt angle

            double ang = Math.asin(JnVector3d.cross(dir_y,dir_z).length() / (ras_spy*ras_spz) ) - Math.PI/2;

            // The cross-product norm over the two lengths is the sine of the angle between the Y
            // and Z axes, and asin returns a value in 0..90 degrees, so perpendicular axes give
            // asin(1) minus 90, which is 0. Example: a Z axis of (0, sin20°, cos20°) against Y
            // (0,1,0) is 70 degrees from Y, so the result is 70 - 90 = -20 degrees.
            tilt=Math.toDegrees(ang);
        }

        // To increase the odds of getting 0.0 when volume is pure axial, coronal or sagittal;
        // I override any tilt smaller that 0.1
        if ( Math.abs(tilt) < 0.1 )
        {
            // Treats any magnitude under 0.1 degree as exactly zero, so rounding noise in
            // orthogonal geometry does not report a tilt.
            tilt=0;
        }

        return tilt;
    }

    /**
     * Calculate the voxel traversing step size to the vector "v", given zoom factors in XYZ (ras voxel size).
     **/
    public static double getViewStepSize(CTransform jn_ras2vox,JnVector3d v,double ras_spx,double ras_spy,double ras_spz )
    {
        // Transforming both the view vector and the RAS origin, then subtracting, cancels the
        // translation part of ras2vox, leaving only the direction of the view in voxel space.
        double[] zero_tx = new double[]{0,0,0};
        double[] view = new double[]{v.x, v.y, v.z};

        jn_ras2vox.transform(view);
        jn_ras2vox.transform(zero_tx);
        JnVector3d.sub(view, zero_tx, view);
        // After normalization the components lie in -1..1, so ZERO compares them on a fixed scale
        // whatever the view vector's length.
        JnVector3d.normalize(view);

        double x=Math.abs(view[0]);
        double y=Math.abs(view[1]);
        double z=Math.abs(view[2]);

        // Default for an oblique view; the three branches below replace it only when the
        // voxel-space view lies along a single axis.
        double stepSize = Math.min(ras_spx, ras_spz);

        // Example: a view that maps to voxel direction (0,0,1) has x and y below ZERO, so the step
        // is the Z voxel size; a view along voxel X gives ras_spx.
        if ( x < ZERO && y < ZERO ) stepSize = ras_spz;
        else if ( x < ZERO && z < ZERO ) stepSize = ras_spy;
        else if ( y < ZERO && z < ZERO ) stepSize = ras_spx;

        return stepSize;
    }

    /**
     * Calculates the transform to&from RAS space of a given XjVolumeGeometry object.
     **/
    public static void calculateVoxelRASTransform(XjVolumeGeometry xj_vol,JnMatrix4d vox2ras,JnMatrix4d ras2vox)
    {
        // Scratch arrays filled by getVolGeometry with the pixel-addressing-corrected origin and
        // the raw direction vectors.
        double[] vol_origin=new double[3];
        double[] dir_x=new double[3];
        double[] dir_y=new double[3];
        double[] dir_z=new double[3];

        getVolGeometry(xj_vol, vol_origin, dir_x, dir_y, dir_z);

        // Columns hold the X, Y and Z direction vectors and the last column the corrected origin,
        // so voxel (i,j,k) maps to origin + i*xdir + j*ydir + k*zdir, the same formula
        // VoxelIndexToRas uses.
        vox2ras.set(dir_x[0], dir_y[0], dir_z[0], vol_origin[0], 
                    dir_x[1], dir_y[1], dir_z[1], vol_origin[1],
                    dir_x[2], dir_y[2], dir_z[2], vol_origin[2],
                       0    ,    0    ,    0     ,     1       );

        // The inverse is taken only after vox2ras is filled, so ras2vox always matches it; a
        // degenerate geometry, such as a zero direction vector, has no true inverse.
        ras2vox.invert(vox2ras);
    }

    /**
     * Calculates the transform to&from RAS space of a given XjVolumeGeometry object.
     **/
    public static void calculateVoxelRASTransform(XjVolumeGeometry xj_vol,CTransform vox2ras,CTransform ras2vox)
    {
        // Same construction as the JnMatrix4d overload, for the CTransform type that
        // getViewStepSize takes.
        double[] vol_origin=new double[3];
        double[] dir_x=new double[3];
        double[] dir_y=new double[3];
        double[] dir_z=new double[3];

        getVolGeometry(xj_vol, vol_origin, dir_x, dir_y, dir_z);

        vox2ras.set(dir_x[0], dir_y[0], dir_z[0], vol_origin[0], 
                    dir_x[1], dir_y[1], dir_z[1], vol_origin[1],
                    dir_x[2], dir_y[2], dir_z[2], vol_origin[2],
                       0    ,    0    ,    0     ,     1       );
        // Writes the inverse of vox2ras into ras2vox, so vox2ras must be set first, as here.
        vox2ras.inverse(ras2vox);
    }

    /**
     * Core of the pixel-addressing rule; corr_origin may be the same array as vol_origin, because
     * each component is read before it is written at the same index.
     */
    private static void getVolGeometry(double[] vol_origin,double[] dir_x,double[] dir_y,double[] dir_z,double[] corr_origin)
    {
        if ( pixelAddressingConventionCorner )
        {
            // Corner convention: shift the origin by half a voxel in the XY plane
            corr_origin[0]=vol_origin[0]-dir_x[0]*0.5-dir_y[0]*0.5;
            // Only X and Y are shifted; the Z origin stays at the first slice, so slice index 0
            // maps to the stored Z origin in both conventions.
            corr_origin[1]=vol_origin[1]-dir_x[1]*0.5-dir_y[1]*0.5;
            corr_origin[2]=vol_origin[2]-dir_x[2]*0.5-dir_y[2]*0.5;
        }
        else
        {
            // Center convention: the stored origin is used unchanged.
            corr_origin[0]=vol_origin[0];
            corr_origin[1]=vol_origin[1];
            corr_origin[2]=vol_origin[2];
        }
    }

    /**
     * Returns volume geometry info, with the origin corrected for the pixel addressing convention.
     **/
    private static void getVolGeometry(XjVolumeGeometry xj_vol,double[] vol_origin,double[] dir_x,double[] dir_y,double[] dir_z)
    {
        // Fills the caller's arrays in place; vol_origin is then overwritten with its corrected
        // value by passing it as both input and output below.
        xj_vol.getRASOfOrigin(vol_origin);
        xj_vol.getXDirectionRAS(dir_x);
        xj_vol.getYDirectionRAS(dir_y);
        xj_vol.getZDirectionRAS(dir_z);

        getVolGeometry(vol_origin,dir_x,dir_y,dir_z,vol_origin);
    }

    /**
     * Gives the RAS position of the midpoint between the first and last voxel indices, (dims-1)/2
     * along each axis, from the corrected origin. Example: X dims 4 and xdir (1,0,0) add 1.5 in X;
     * a null result allocates a new array.
     */
    public static final double[] getVolumeCenterRAS(double[] volorig, double[] xdir, double[] ydir, double[] zdir, int[] dims, double[] result)
    {
        if ( result == null ) result = new double[3];

        // Separate array so the caller's volorig is not modified by the correction.
        double[] orig = new double[3];

        getVolGeometry(volorig, xdir, ydir, zdir, orig);

        result[0] = orig[0] + (dims[0]-1) * 0.5 * xdir[0] + (dims[1]-1) * 0.5 * ydir[0] + (dims[2]-1) * 0.5 * zdir[0];
        result[1] = orig[1] + (dims[0]-1) * 0.5 * xdir[1] + (dims[1]-1) * 0.5 * ydir[1] + (dims[2]-1) * 0.5 * zdir[1];
        result[2] = orig[2] + (dims[0]-1) * 0.5 * xdir[2] + (dims[1]-1) * 0.5 * ydir[2] + (dims[2]-1) * 0.5 * zdir[2];

        return result;
    }

    /**
     * Builds fresh matrices on each call, so this overload inverts a 4x4 matrix per query; the
     * array-based overload below avoids the matrix.
     */
    public static boolean isInVolume(XjVolumeGeometry xj_vol,double[] ras)
    {
        JnMatrix4d ras2vox = new JnMatrix4d();
        JnMatrix4d vox2ras = new JnMatrix4d();

        calculateVoxelRASTransform(xj_vol, vox2ras, ras2vox);

        // Copied so the caller's ras array is not overwritten by the in-place transform.
        double[] pt= new double[]{ras[0],ras[1],ras[2]};
        int[] dims=xj_vol.getVolumeDimensions(null);

        ras2vox.transform(pt);

        // Lower bounds are inclusive and upper bounds exclusive, so a continuous index such as
        // 511.9 in a 512-wide axis is inside but 512.0 is not.
        if ( pt[0] >= 0 && pt[0] < dims[0] &&
             pt[1] >= 0 && pt[1] < dims[1] &&
             pt[2] >= 0 && pt[2] < dims[2] )
        {
            return true;
        }

        return false;
    }

    /**
     * Same half-open test as the matrix overload, computed through RAStoVoxelIndex with the raw
     * geometry arrays.
     */
    public static final boolean isInVolume(double[] ras, double[] orig, double[] xdir, double[] ydir, double[] zdir, int[] dims)
    {
        double[] volIndex = RAStoVoxelIndex(ras, xdir, ydir, zdir, orig, null);

        return ( (volIndex[0] >= 0 && volIndex[0] < dims[0]) &&
                 (volIndex[1] >= 0 && volIndex[1] < dims[1]) &&
                 (volIndex[2] >= 0 && volIndex[2] < dims[2]) );
    }

    /**
     * Each index is the offset from the corrected origin projected on that axis and divided by the
     * axis's squared length, which undoes VoxelIndexToRas when the three directions are mutually
     * perpendicular. Example: xDir (2,0,0) and an X offset of 5 give 5*2/4 = 2.5.
     */
    public static final double[] RAStoVoxelIndex(double[] ras, double[] xDir, double[] yDir, double[] zDir, double[] volorig, double[] result)
    {
        if ( result == null ) result = new double[3];

        double[] orig = new double[3];

        getVolGeometry(volorig, xDir, yDir, zDir, orig);

        double distx = (ras[0] - orig[0]);
        double disty = (ras[1] - orig[1]);
        double distz = (ras[2] - orig[2]);

        // Squared lengths are used because the projection multiplies by the direction once and
        // must divide by its length twice to land in voxel units.
        double normxsq = xDir[0]*xDir[0] + xDir[1]*xDir[1] + xDir[2]*xDir[2];
        double normysq = yDir[0]*yDir[0] + yDir[1]*yDir[1] + yDir[2]*yDir[2];
        double normzsq = zDir[0]*zDir[0] + zDir[1]*zDir[1] + zDir[2]*zDir[2];

        result[0] = (distx * xDir[0] + disty * xDir[1] + distz * xDir[2]) / normxsq;
        result[1] = (distx * yDir[0] + disty * yDir[1] + distz * yDir[2]) / normysq;
        result[2] = (distx * zDir[0] + disty * zDir[1] + distz * zDir[2]) / normzsq;

        return result;
    }

    /**
     * Forward mapping: corrected origin plus each index times its direction vector; results are
     * continuous, so fractional indices give positions between voxel centers.
     */
    public static final double[] VoxelIndexToRas(double[] volIndex, double[] xDir, double[] yDir, double[] zDir, double[] volorig, double[] result)
    {
        if ( result == null ) result = new double[3];

        double[] orig = new double[3];

        getVolGeometry(volorig, xDir, yDir, zDir, orig);

        result[0] = orig[0] + volIndex[0] * xDir[0] + volIndex[1] * yDir[0] + volIndex[2] * zDir[0];
        result[1] = orig[1] + volIndex[0] * xDir[1] + volIndex[1] * yDir[1] + volIndex[2] * zDir[1];
        result[2] = orig[2] + volIndex[0] * xDir[2] + volIndex[1] * yDir[2] + volIndex[2] * zDir[2];

        return result;
    }

    /**
     * Starts at 1.0, which is returned unchanged for a PT volume with no slices.
     */
    public static double calcVolumeRescaleSlope(XjVolumeInfo vol)
    {
        double rs=1.0;

        // Concatenation with an empty string turns a null tag value into the text "null", so a
        // missing modality falls to the else branch instead of throwing.
        String modality=""+vol.getValue(0x0008, 0x0060);

        if ( modality.equals("PT") )
        {
            // For PT data, we get the MAX rescale slope from all slices
            int[] dims=vol.getVolumeDimensions(null);
            // Scans every slice, so the returned slope is the largest per-slice value, with slice
            // 0 seeding the running maximum.
            int dz=dims[2];

            for (int i=0; i<dz; i++)
            {
                Object o=vol.getVSliceValue(i, 0x28, 0x1053);
                double d=XpImageUtils.parseImageRescaleSlope(o);

                if ( i==0 )
                    rs=d;
                else if ( rs<d )
                    rs=d;
            }
        }
        else
        {
            // All other modalities get just whatever it's in the volume tag
            Object o=vol.getValue(0x28, 0x1053);
            // Non-PT volumes use the single volume-level slope, whatever the parser returns for
            // it.
            double d=XpImageUtils.parseImageRescaleSlope(o);
            rs=d;
        }

        return rs;
    }

    public static double calcVolumeRescaleIntercept(XjVolumeInfo vol)
    {
        // Reads the volume-level intercept tag only; no per-slice scan is done, unlike the slope.
        Object obj=vol.getValue(0x28, 0x1052);
        return XpImageUtils.parseImageRescaleIntercept(obj);
    }

    public static double calcVolumeDefWW(XjVolumeInfo vol)
    {
        // Reads the tag that the test volume below answers with its window width.
        Object obj=vol.getValue(0x28, 0x1051);
        return XpImageUtils.parseImageWW(obj);
    }
            
    public static double calcVolumeDefWL(XjVolumeInfo vol)
    {
        // Reads the tag that the test volume below answers with its window level.
        Object obj=vol.getValue(0x28, 0x1050);
        return XpImageUtils.parseImageWL(obj);
    }

    public static XjMemVolume createVolume(XjVolumeInfo vol_info,short[] data,int offset,int pixelType)
    {
        // Geometry and tags come from vol_info; the array holds all slices back to back starting
        // at offset.
        return new XjShortLinearVolume(vol_info,data,offset,pixelType);
    }

    public static XjMemVolume createVolume(short[] data,int offset,int pixelType,int[] dims,double[] spacing)
    {
        // Builds an axis-aligned test volume whose geometry comes only from dims and spacing, with
        // fixed tag values.
        return new XjShortSimpleVolume(data,offset,pixelType,dims,spacing);
    }

    public static XjMemVolume createVolume(
        short[] data,int offset,int pixelType,int bpp,int[] dims,double[] spacing,
        double[] origin,double[] xdir,double[] ydir,double[] zdir
    )
    {
        // Same test volume, but with caller-supplied bits per voxel, origin and direction vectors.
        return new XjShortSimpleVolume(data,offset,pixelType,bpp,dims,spacing,origin,xdir,ydir,zdir);
    }

//
//  -----------------------------------------------------------------------
//  ------------------------    PRIVATE CLASSES   -------------------------
//  -----------------------------------------------------------------------
//

    private abstract static class XjProxyVolume implements XjMemVolume
    {
        /**
         * Every metadata call of this class forwards to this object, so a null here fails on first
         * use; subclasses add only the voxel data access.
         */
        private XjVolumeInfo volInfo=null;

        public XjProxyVolume(XjVolumeInfo volInfo){ this.volInfo=volInfo; }

        public String getRelatedComposite(){ return volInfo.getRelatedComposite(); }
        public Object getVSliceValue(int sliceNo,int group,int element){ return volInfo.getVSliceValue(sliceNo,group,element); }
        public Object getValue(int group,int element){ return volInfo.getValue(group,element); }

        public int getValues(XjTagValue[] tv) { return volInfo.getValues(tv); }

        public double[] getRASOfOrigin( double[] ras_ulc ){ return volInfo.getRASOfOrigin( ras_ulc ); }
        public int[] getVolumeDimensions( int[] dims ){ return volInfo.getVolumeDimensions( dims ); }
        public double[] getXDirectionRAS( double[] ras_dx ){ return volInfo.getXDirectionRAS( ras_dx ); }
        public double[] getYDirectionRAS( double[] ras_dy ){ return volInfo.getYDirectionRAS( ras_dy ); }
        public double[] getZDirectionRAS( double[] ras_dz ){ return volInfo.getZDirectionRAS( ras_dz ); }
    }

    /**
     * One contiguous array for all slices, with geometry and tags taken from the wrapped volume
     * info.
     */
    private static class XjShortLinearVolume extends XjProxyVolume
    {
        private short[] data=null;
        private int offset=0;
        private int pixelType=0;

        public XjShortLinearVolume(XjVolumeInfo volInfo,short[] data,int offset,int pixelType)
        {
            super(volInfo);

            this.offset=offset;
            this.data=data;
            this.pixelType=pixelType;
        }

        /**
         * Returns the whole array for every slice; callers locate the slice with getSliceOffset.
         */
        public Object getSliceData( int sliceNo){ return data; }

        /**
         * Slices follow each other with no padding. Example: 256x256 slices with offset 0 put
         * slice 3 at 196608.
         */
        public int getSliceOffset(int sliceNo)
        {
            int[] dims=getVolumeDimensions(null);
            int pgsize=(dims[0]*dims[1]);

            return offset + sliceNo*pgsize;
        }

        public boolean isContiguous(){ return true; }
        /**
         * Fixed at 16 whatever the pixel type, matching the short storage.
         */
        public int getBitsPerVoxel(){ return 16; }
        public int getPixelType(){ return pixelType; }
    }

    /**
     * Keeps its own copies of dims, spacing, origin and directions, so later changes to the
     * caller's arrays do not alter its geometry.
     */
    private static class XjShortSimpleVolume implements XjMemVolume
    {
        private short[] data=null;
        private int offset=0;
        private int pixelType=0;
        private int bpp=16;

        private int[] dims=new int[3];
        private double[] spacing=new double[3];
        private double[] origin=new double[3];
        private double[] xdir=new double[3];
        private double[] ydir=new double[3];
        private double[] zdir=new double[3];

        public XjShortSimpleVolume(short[] data,int offset,int pixelType,int[] dims,double[] spacing)
        {
            this.offset=offset;
            this.data=data;
            this.pixelType=pixelType;

            // Copies exactly three entries, so dims and spacing must have at least three elements.
            System.arraycopy(spacing,0,this.spacing,0,3);
            System.arraycopy(dims,0,this.dims,0,3);

            // the origin is the center of the first voxel in the XY plane
            origin[0] = spacing[0]*0.5;
            // Half a voxel in X and Y; under the corner convention getVolGeometry subtracts that
            // half voxel again, so spacing (0.5,0.5,1) gives stored origin (0.25,0.25,0) and
            // corrected origin (0,0,0).
            origin[1] = spacing[1]*0.5;
            origin[2] = 0.0;

            // Axis-aligned directions whose lengths are the spacings, so RAS positions scale
            // directly with voxel indices.
            xdir[0] = spacing[0]; xdir[1] = 0.0; xdir[2] = 0.0;
            ydir[0] = 0.0; ydir[1] = spacing[1]; ydir[2] = 0.0;
            zdir[0] = 0.0; zdir[1] = 0.0; zdir[2] = spacing[2];
        }

        public XjShortSimpleVolume(
            short[] data,int offset,int pixelType,int bpp,int[] dims,double[] spacing,
            double[] origin,double[] xdir,double[] ydir,double[] zdir
        )
        {
            this.offset=offset;
            this.data=data;
            this.pixelType=pixelType;

            System.arraycopy(spacing,0,this.spacing,0,3);
            System.arraycopy(dims,0,this.dims,0,3);

            // Only this constructor sets bits per voxel; the other keeps the default of 16.
            this.bpp=bpp;

            // Element-wise copies, so the caller may reuse its origin and direction arrays
            // afterwards.
            this.origin[0] = origin[0];
            this.origin[1] = origin[1];
            this.origin[2] = origin[2];

            this.xdir[0] = xdir[0]; this.xdir[1] = xdir[1]; this.xdir[2] = xdir[2];
            this.ydir[0] = ydir[0]; this.ydir[1] = ydir[1]; this.ydir[2] = ydir[2];
            this.zdir[0] = zdir[0]; this.zdir[1] = zdir[1]; this.zdir[2] = zdir[2];
        }

        public String getRelatedComposite(){ return null; }

        /**
         * The test volume has no per-slice tags, so every slice returns the volume-level value.
         */
        public Object getVSliceValue(int sliceNo,int group,int element){ return getValue(group,element); }

        public Object getValue(int group,int element)
        {
            Object value=null;

            // Explicit null for this tag, instead of the placeholder text used for unknown tags.
            if ( group==0x0018 && element==0x1140 )
            {
                value=null;
            }
            else if ( group==0x28 && element==0x1050 )
            {
                // Hardcoded WL and WW for test vol
                value=new Double(400.0);
            }
            else if ( group==0x28 && element==0x1051 )
            {
                // Hardcoded WL and WW for test vol
                value=new Double(800.0);
            }
            else if ( group==0x28 && element==0x1052 )
            {
                // No rescale for test vol
                value=new Double(0.0);
            }
            else if ( group==0x28 && element==0x1053 )
            {
                // No rescale for test vol
                value=new Double(1.00);
            }
            else
            {
                // Placeholder returned for any tag not matched below, so callers get a non-null
                // string rather than null.
                value="XXXXX";

                switch ( group )
                {
                    // Inside each group, unmatched elements keep the placeholder, because the
                    // break leaves the value unchanged.
                    case 0x8:
                        if ( element==0x20 ){
                            value="2/14/2009";
                        }
                        else if ( element==0x22 ){
                            value="2/14/2009";
                        }
                        else if ( element==0x30 ){
                            value="9:01:24";
                        }
                        else if ( element==0x32 ){
                            value="9:05:47";
                        }
                        else  if ( element==0x60 ){
                            // Modality is not "PT", so calcVolumeRescaleSlope uses the
                            // volume-level slope of 1.0 for this volume.
                            value="CS";
                        }
                        else if ( element==0x70 ){
                            value="GE Power Tools";
                        }
                        else if ( element==0x80 ){
                            value="Jami Hospital";
                        }
                        else if ( element==0x1010 ){
                            value="Device Model";
                        }
                        else if ( element==0x1030 ){
                            value="Scan Job";
                        }
                        else if ( element==0x1090 ){
                            value="Imager 2000";
                        }
                        break;

                    case 0x10:
                        if ( element==0x0010 ){
                            value="Joe Test";
                        }
                        else if ( element==0x0020 ){
                            value="12345";
                        }
                        else if ( element==0x0030 ){
                            value="5/20/1956";
                        }
                        else if ( element==0x0040 ){
                            value="M";
                        }
                        else if ( element==0x1010 ){
                            value="32";
                        }
                        else if ( element==0x1030 ){
                            value="190";
                        }
                        break;

                    case 0x20:
                        if ( element==0x0010 ){
                            value="88";
                        }
                        else if ( element==0x0011 ){
                            value="1";
                        }

                        else if ( element==0x0013 ){
                            value="1";
                        }
                        break;

                    // Width and height are returned as decimal strings built from the stored dims.
                    case 0x28:
                        if ( element==0x0010 ){
                            value=""+dims[0];
                        }
                        else if ( element==0x0011 ){
                            value=""+dims[1];
                        }
                        else if ( element==0x0103 ){
                            // Autoboxed to an Integer rather than a string, unlike the other
                            // values in this group.
                            value=0;
                        }
                        break;
                }
            }

            return value;
        }

        /**
         * Fills each entry's value in place and returns the count, which always equals the array
         * length.
         */
        public int getValues(XjTagValue[] tv)
        {
            for ( int i=0; i<tv.length; i++ )
            {
                tv[i].value=getValue(tv[i].group,tv[i].element);
            }

            return tv.length;
        }

        /**
         * Each getter copies into the supplied array or a new one when it is null, so callers
         * never hold the internal arrays.
         */
        public double[] getRASOfOrigin( double[] ras_ulc ){ double[] v=ras_ulc; if ( v==null ) v=new double[3]; v[0]=origin[0]; v[1]=origin[1]; v[2]=origin[2]; return v; }
        public int[] getVolumeDimensions( int[] dims ){ int[] v=dims; if ( v==null ) v=new int[3]; v[0]=this.dims[0]; v[1]=this.dims[1]; v[2]=this.dims[2]; return v; }
        public double[] getXDirectionRAS( double[] ras_dx ){ double[] v=ras_dx; if ( v==null ) v=new double[3]; v[0]=xdir[0]; v[1]=xdir[1]; v[2]=xdir[2]; return v; }
        public double[] getYDirectionRAS( double[] ras_dy ){ double[] v=ras_dy; if ( v==null ) v=new double[3]; v[0]=ydir[0]; v[1]=ydir[1]; v[2]=ydir[2]; return v; }
        public double[] getZDirectionRAS( double[] ras_dz ){ double[] v=ras_dz; if ( v==null ) v=new double[3]; v[0]=zdir[0]; v[1]=zdir[1]; v[2]=zdir[2]; return v; }
        public Object getSliceData( int sliceNo){ return data; }
        /**
         * Uses the stored dims directly; slices are packed back to back after offset.
         */
        public int getSliceOffset(int sliceNo){ int pgsize=dims[0]*dims[1]; return offset + sliceNo*pgsize; }
        public boolean isContiguous(){ return true; }
        public int getBitsPerVoxel(){ return bpp; }
        public int getPixelType(){ return pixelType; }
    }

    /**
     * Presents a wrapped volume at twice the resolution in every axis: dims, spacing and origin
     * are derived from the source, while tags and pixel format are forwarded.
     */
    private static class XjShortUpsampledVolume2X implements XjMemVolume
    {
        private short[] data=null;
        private int offset;
        private XjVolumeInfo volInfo=null;

        public XjShortUpsampledVolume2X(XjVolumeInfo volInfo,short[] data,int offset)
        {
            this.volInfo=volInfo;
            this.offset=offset;
            this.data=data;
        }

       /**
        * Data is expected already laid out at the upsampled dimensions, since offsets use the
        * doubled sizes.
        */
       public Object getSliceData( int sliceNo){ return data; }

        public int getSliceOffset(int sliceNo)
        {
            // Uses the doubled dims, so each slice spans four times the source slice size.
            int[] dims=getVolumeDimensions(null);
            int pgsize=(dims[0]*dims[1]);

            return offset + sliceNo*pgsize;
        }

        public boolean isContiguous(){ return true; }
        public int getBitsPerVoxel(){ return volInfo.getBitsPerVoxel(); }
        public int getPixelType(){ return volInfo.getPixelType(); }

        public String getRelatedComposite(){ return volInfo.getRelatedComposite(); }

        /**
         * Always reads slice 0 of the source, because upsampled slice numbers do not match source
         * slices.
         */
        public Object getVSliceValue(int sliceNo,int group,int element){ return volInfo.getVSliceValue(0,group,element); }
        public Object getValue(int group,int element){ return volInfo.getValue(group,element); }
        public int  getValues(XjTagValue[] tv) { return volInfo.getValues(tv); }

        public double[] getRASOfOrigin( double[] ras_ulc )
        {
            double[] v =volInfo.getRASOfOrigin( ras_ulc );

            // The original volume origin is at the CENTER of the first voxel; the upsampled
            // volume origin must be displaced by 0.25 Vx in the XY plane of the volume
            double[] xdir_original=volInfo.getXDirectionRAS( null );
            double[] ydir_original=volInfo.getYDirectionRAS( null );

            // Shifts back a quarter of a source voxel, half of a new voxel, in X and Y; Z is not
            // moved since slice 0 keeps the source position.
            v[0]=v[0]-xdir_original[0]*0.25-ydir_original[0]*0.25;
            v[1]=v[1]-xdir_original[1]*0.25-ydir_original[1]*0.25;
            v[2]=v[2]-xdir_original[2]*0.25-ydir_original[2]*0.25;

            return v;
        }

        public int[] getVolumeDimensions( int[] dims )
        {
            // Example: 256x256x100 becomes 512x512x199; Z gets 2n-1 slices, so the first and last
            // slices stay on the source's first and last slice positions.
            int[] v = volInfo.getVolumeDimensions( dims );

            v[0]*=2;
            v[1]*=2;
            v[2]=2*v[2]-1;

            return v;
        }

        public double[] getXDirectionRAS( double[] ras_dx )
        {
            double[] v = volInfo.getXDirectionRAS( ras_dx );

            // Halving each direction halves the voxel spacing, so the doubled X count spans the
            // same RAS extent as the source.
            v[0] *= .5;
            v[1] *= .5;
            v[2] *= .5;

            return v;
        }

        public double[] getYDirectionRAS( double[] ras_dy )
        {
            double[] v = volInfo.getYDirectionRAS( ras_dy );

            // Same halving for Y as for X.
            v[0] *= .5;
            v[1] *= .5;
            v[2] *= .5;

            return v;
        }

        public double[] getZDirectionRAS( double[] ras_dz )
        {
            double[] v = volInfo.getZDirectionRAS( ras_dz );

            // Halving Z puts the 2n-1 slices at half spacing between the source's first and last
            // slice.
            v[0] *= .5;
            v[1] *= .5;
            v[2] *= .5;

            return v;
        }
    }
}
