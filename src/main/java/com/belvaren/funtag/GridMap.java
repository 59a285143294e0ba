package com.belvaren.funtag;

import java.io.Serializable;

/**
 * Stores a light map as values at grid vertices spaced cellw by cellh apart, sampled at world
 * coordinates by linear, quadratic or cubic interpolation.
 */
public class GridMap implements Serializable {
    // Grid map:
    // width*cellw=light_area_width
    protected int width=0;
    protected int height=0;
    // Size of light cell (WE->right, NS->bottom)
    protected float cellw=1.0f;
    protected float cellh=1.0f;
    // Inverse the size of a cell
    protected float icellw=1.0f;
    protected float icellh=1.0f;
    // Light map (color interpolation format)
    protected float[][] data=null;
    // Grid is cycled?
    protected boolean cycled=false;

    /**
     * The data array is kept as given, not copied, and indexed data[x][y], so it needs width rows
     * of height entries each.
     */
    public GridMap(int width, int height, float cellw, float cellh, boolean cycled, float data[][]) {
        this.data=data;
        this.width=width;
        this.height=height;
        this.cycled=cycled;
        resetCellSize(cellw,cellh);
    }

    public float[][] getGridData() {
        return data;
    }

    /**
     * Keeps the inverse sizes in step with cellw and cellh so lookups multiply instead of divide;
     * a zero size gives infinite inverses.
     */
    public void resetCellSize(float cellw, float cellh) {
        this.cellw=cellw;
        this.cellh=cellh;
        this.icellw=1.0f/cellw;
        this.icellh=1.0f/cellh;
    }

    // Get the grid vertex value
    protected float getVertexValue(int ix, int iy) {
        float d;
        if (cycled) {
            // Wraps negative indices into range: with width 4, ix=-1 gives (4-1)%4=3 and ix=-4
            // gives (4-0)%4=0.
            int xi=ix>=0 ? ix % (width) : ((width)-(-ix % (width))) % (width);
            int yi=iy>=0 ? iy % (height) : ((height)-(-iy % (height))) % (height);
            d=data[xi][yi];
        } else {
            // A non-cycled grid reads as 0 outside its bounds, so values fade toward 0 near the
            // edges.
            if (ix<0) return 0.0f;
            if (iy<0) return 0.0f;
            if (ix>=width) return 0.0f;
            if (iy>=height) return 0.0f;
            d=data[ix][iy];
        }
        return d;
    }

    // Radius: dx,dy \in [0..1]
    public float getValueL(float x, float y) {
        float fdx=x*icellw;
        float fdy=y*icellh;
        // Rounding down keeps the fraction after subtraction in [0..1) for negative coordinates too.
        int ix=(int)Math.floor(fdx);
        int iy=(int)Math.floor(fdy);
        fdx-=ix;
        fdy-=iy;
        // Get vertex values for a square
        float v00=getVertexValue(ix+0,iy+0);
        float v10=getVertexValue(ix+1,iy+0);
        float v01=getVertexValue(ix+0,iy+1);
        float v11=getVertexValue(ix+1,iy+1);

        // Interpolate along a horizontal line (X)
        float v0=(1-fdx)*v00+fdx*v10;
        float v1=(1-fdx)*v01+fdx*v11;
        // Select a point on a vertical line (Y) interpolating and return
        return (1-fdy)*v0+fdy*v1;
    }

    // Radius: dx,dy \in [0..1]
    // Biquadratic
    public float getValueC(float x, float y) {
        float fdx=x*icellw;
        float fdy=y*icellh;
        int ix=(int)Math.floor(fdx);
        int iy=(int)Math.floor(fdy);
        fdx-=ix;
        fdy-=iy;
        fdx++;
        // Get vertex values for a square (x0..x2 - for the approximation preceding) [nx=1]
        float v0=getVertexValue(ix-1,iy+0);
        float v1=getVertexValue(ix,iy+0);
        float v2=getVertexValue(ix+1,iy+0);
        // Quadratic through v0,v1,v2 at t=0,1,2, evaluated at t=fdx, raised by one above: the
        // fraction 0 gives v1 and 1 gives v2.
        float z0=v0+0.5f*fdx*((v0-2*v1+v2)*fdx-3*v0+4*v1-v2);
        // Get vertex values for a square [nx=0]
        v0=getVertexValue(ix-1,iy+1);
        v1=getVertexValue(ix,iy+1);
        v2=getVertexValue(ix+1,iy+1);
        float z1=v0+0.5f*fdx*((v0-2*v1+v2)*fdx-3*v0+4*v1-v2);
        // Get vertex values for a square [nx=-1]
        v0=getVertexValue(ix-1,iy+2);
        v1=getVertexValue(ix,iy+2);
        v2=getVertexValue(ix+1,iy+2);
        float z2=v0+0.5f*fdx*((v0-2*v1+v2)*fdx-3*v0+4*v1-v2);

        // Mapping to the intermediate vertical lines and parabolic approximation on the ordinate
        return z0+0.5f*fdy*((z0-2*z1+z2)*fdy-3*z0+4*z1-z2);
    }

    // Interpolation of 3X functions
    public float P3x(float y0, float y1, float y2, float y3, float x) {
        float val=y0;
        float Dn=y1-y0;
        float Mn=x-0; // 0.0f
        val+=Dn*Mn;
        Dn=y2-y1-Dn;
        Mn*=x-1;
        val+=0.5*Dn*Mn;
        Dn=y3-y2-Dn;
        Mn*=x-2;
        // 0.16667 approximates 1/6, so the result at x=3 is only close to y3, not exact.
        val+=0.16667*Dn*Mn;
        return val;
    }

    // Radius: dx,dy \in [0..1]
    // Cubical
    public float getValueQ(float x, float y) {
        float fdx=x*icellw;
        float fdy=y*icellh;
        int ix=(int)Math.floor(fdx);
        int iy=(int)Math.floor(fdy);
        fdx-=ix;
        fdy-=iy;
        // Interpolant of four functions appearing in the neighborhood of the target zone
        fdx++;
        fdy++;
        // Find the four control points along the X k=-1
        float v0=getVertexValue(ix-1,iy-1);
        float v1=getVertexValue(ix,iy-1);
        float v2=getVertexValue(ix+1,iy-1);
        float v3=getVertexValue(ix+2,iy-1);
        float z0=P3x(v0,v1,v2,v3,fdx);
        // Find the four control points along the X k=0
        v0=getVertexValue(ix-1,iy+0);
        v1=getVertexValue(ix,iy+0);
        v2=getVertexValue(ix+1,iy+0);
        v3=getVertexValue(ix+2,iy+0);
        float z1=P3x(v0,v1,v2,v3,fdx);
        // Find the four control points along the X k=1
        v0=getVertexValue(ix-1,iy+1);
        v1=getVertexValue(ix,iy+1);
        v2=getVertexValue(ix+1,iy+1);
        v3=getVertexValue(ix+2,iy+1);
        float z2=P3x(v0,v1,v2,v3,fdx);
        // Find the four control points along the X k=2
        v0=getVertexValue(ix-1,iy+2);
        v1=getVertexValue(ix,iy+2);
        v2=getVertexValue(ix+1,iy+2);
        v3=getVertexValue(ix+2,iy+2);
        float z3=P3x(v0,v1,v2,v3,fdx);
        // Map to the Y axis using a single control points z0-z3
        return P3x(z0,z1,z2,z3,fdy);
    }


}
