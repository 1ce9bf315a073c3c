/*
 * Counts small blob-like spots in an image file and marks each counted spot with a filled green
 * dot. imgDealNew reads the image, converts it to gray and evens out contrast with CLAHE. It then
 * runs getResultForThresh at six rising thresholds over the same gray image. Each pass thresholds
 * the image, finds outer contours and filters them by area against a reference area (middle),
 * which is fixed on the first pass that finds candidates. hasPoint skips spots already counted in
 * an earlier pass, using centers kept in centerList buckets shared across passes, and the total,
 * output path and image size are returned in a map.
 */
package com.galtario.flutterkymzz3.subsidiary;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;

/**
 * middle, centerList and t fill up across passes and are never cleared in this class.
 */
public class MyalgorithmSmallNmb extends Myalgorithm {

    private Point center;

    public MyalgorithmSmallNmb(Context context, String imgPath, String thresholdValue, String isTest) {
        super(context, imgPath, thresholdValue, isTest);
    }

    private Map mMap= new HashMap();
    // 按中心点 x 坐标每 30 像素分组记录已计数的中心点
    private Map<Integer, ArrayList<Point>> centerList = new HashMap<>();

    private  String mIsTest= "";
    /**
     * Reference contour area. It stays 0.0 until a pass finds a candidate, is then fixed for the
     * remaining passes, and also serves as the y-distance limit in checkPointInList.
     */
    private Double  middle = 0.0;
    /**
     * Contours with area at or above this are ignored, both when choosing middle and when
     * counting.
     */
    private   Double maxSize = 2000.0;
    /**
     * Reused buffers for the corners of the rotated rectangle tested in checkPointInList, so no
     * new Mat is made per comparison.
     */
    private   MatOfPoint2f pointBuffer = new MatOfPoint2f();

    private  Mat grayMat = new Mat();
    private  Mat rgbMat = new Mat();
    private  Point referencePoints[] = new Point[4];

    private  Mat box = new Mat();
    /**
     * Counts center comparisons made by checkPointInList; it is only logged.
     */
    private  long t = 0;

    /**
     * Returns true when any already counted center in this contour's x bucket, or in either
     * neighbouring bucket, lies inside or on the contour's minimum-area rectangle.
     */
    private Boolean  hasPoint(MatOfPoint2f rectPoint2f){
        RotatedRect  rect =  Imgproc.minAreaRect(rectPoint2f);
       Imgproc.boxPoints(rect,box);
        // The bucket key is ceil(x/30): a center at x = 95 gives ceil(3.17) = 4, so buckets 4, 3
        // and 5 are searched.
        int pointKey =(int) Math.ceil(rect.center.x/30);
        boolean  result =  false;
        // With nothing counted yet the contour is new; checkPointInList also treats a missing
        // (null) bucket as no match.
        if(!centerList.isEmpty()){
            result = checkPointInList(rect,centerList.get(pointKey));
            if(result){
                return  result;
            }
            result = checkPointInList(rect,centerList.get(pointKey-1));
            if(result){
                return  result;
            }
            result= checkPointInList(rect,centerList.get(pointKey+1));
            if(result){
                return  result;
            }

        }
        rectPoint2f.release();
        box.release();
       return  result;
    }


    /**
     * Scans one bucket in order and stops at the first stored center that passes both the
     * y-distance check and the point-in-rectangle test.
     */
    private  Boolean  checkPointInList(RotatedRect rect, ArrayList<Point> centerP){

        if(null!=centerP){
            for (int j = 0; j <centerP.size(); j++) {
                 center = centerP.get(j);
                t++;
                // A cheap filter before the polygon test: a stored center whose y differs from
                // this rectangle's center by more than middle cannot match.
                if(Math.abs(center.y-rect.center.y)>middle){
                    continue;
                }
                rect.points(referencePoints);
                pointBuffer.fromArray(referencePoints);
                // With measureDist false, pointPolygonTest returns 1 inside, 0 on the edge and -1
                // outside, so a result above -1 means inside or on the edge.
                if( Imgproc.pointPolygonTest(pointBuffer,center,false)>-1){
                   return  true;
                }
            }
        }
        return  false;
    }

    /**
     * One detection pass at gray threshold t. area is the lower bound used only for choosing
     * middle; counted spots are drawn into rgbMat and added to num and centerList.
     */
    private void getResultForThresh(Mat binary, Mat hierarchy, Double t  , Double area){
        // The inverted binary makes pixels darker than t white, so dark spots become the
        // foreground contours.
        Imgproc.threshold(grayMat,binary,t,255,Imgproc.THRESH_BINARY_INV );
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(binary,contours,hierarchy,Imgproc.RETR_EXTERNAL,Imgproc.CHAIN_APPROX_NONE);
        List  mList2 = new  ArrayList();
        for (int j = 0; j <contours.size() ; j++) {
            double  areaSmall  =   Imgproc.contourArea(contours.get(j));
            if(areaSmall>area && areaSmall<maxSize){
                mList2.add(areaSmall);
            }
        }

        // The areas are sorted in descending order, so middle is taken from the upper quarter of
        // the candidate areas.
        Collections.sort(mList2);
        Collections.reverse(mList2);
        int size = mList2.size();

        // Example: 10 candidates give 10/4 = 2 by integer division, so middle is the third largest
        // area.
        if(size>0 && middle==0.0){
            middle = (Double) mList2.get(Math.round(size/4));
        }
        System.out.println("middle:"+middle);
        MatOfPoint2f rectMat=new   MatOfPoint2f();
        RotatedRect  rect = new RotatedRect();
        Point point;
        for (int j = 0; j <contours.size() ; j++) {
            // Contours with more than 600 boundary points are skipped before any area work.
            if(contours.get(j).toArray().length>600){continue;}
            rectMat.fromArray(contours.get(j).toArray());
            rect = Imgproc.minAreaRect(rectMat);
            point = rect.center;
            double  info = Imgproc.contourArea(contours.get(j));
            double  r = info/20;
            int pointSize = 2;
            // The lower area bound for counting is middle/param, and only contours that hasPoint
            // does not match are counted.
            Double mThreshold = (double) Math.round(middle/param);
            if(info>middle/param && info>=mThreshold&& info<maxSize && !hasPoint(rectMat)){
                  // The dot radius grows with area through r = info/20: area 150 gives r = 7.5 and
                  // radius 4, area 100 gives r = 5 and radius 3, and anything smaller gets radius
                  // 2.
                  if(r>6){
                    pointSize = 4;
                }else if(r>3 &&r<=6){
                    pointSize = 3;
                }
                int pointKey =(int) Math.ceil(rect.center.x/30);
                // Contours smaller than middle must also pass a shape check based on wDiffh; those
                // at or above middle are counted directly.
                if(info<middle){
                    double   w = rect.size.width;
                   double   h = rect.size.height;
                    double  wh = wDiffh(h,w);
                    // diff rises as the area shrinks: middle 400 and info 100 give 300/400 + 1 =
                    // 1.75, and the wDiffh value must then lie between 1.75 and 6.
                    double  diff=(middle-info)/middle+1;
                    if(wh<6&&wh>diff ){
                        if(null==centerList.get(pointKey)){
                            ArrayList  point0 = new ArrayList();
                            point0.add(rect.center);
                            centerList.put(pointKey,point0);
                        }else {
                            ArrayList  point0 = centerList.get(pointKey);
                            point0.add(rect.center);
                            centerList.put(pointKey,point0);
                        }
                        // num is inherited; each counted spot adds one and is recorded so that
                        // later passes skip it.
                        num++;
                        Imgproc.circle( rgbMat, point,pointSize, new Scalar( 0, 255, 0 ),-1);
                    }
                }else {
                    if(null==centerList.get(pointKey)){
                        ArrayList  point0 = new ArrayList();
                        point0.add(rect.center);
                        centerList.put(pointKey,point0);
                    }else {
                        ArrayList  point0 = centerList.get(pointKey);
                        point0.add(rect.center);
                        centerList.put(pointKey,point0);
                    }
                    num++;
                    Imgproc.circle( rgbMat, point,pointSize, new Scalar( 0, 255, 0 ),-1);
                }
            }
        }
        contours.clear();
        // The caller reuses binary and hierarchy for every pass; threshold and findContours
        // allocate them again as needed.
        binary.release();
        hierarchy.release();
    }


    public int  getAgvGrayVal(MatOfPoint2f rectMat){
        Point  pointLast[] = rectMat.toArray();
        int num = pointLast.length;
        for (int i = 0; i <num ; i++) {
            Point  point = pointLast[i];
            double[] vb = rgbMat.get((int)point.x,(int)point.y);
            System.out.println(vb);
        }

        return  2;

    }

        /**
         * On success, returns mMap holding num, imgUrl and pixel (width*height). On any exception
         * it writes the error text through MyErrorText and returns mMap as filled so far.
         */
        public Map imgDealNew() {
            try {
                Double thresh = Double.parseDouble(mThresholdValue);
                param =   thresh;
                long start = System.currentTimeMillis();
                Double area = 5.0;
                // Threshold values above 5 split into param = thresh - 5 and a larger minimum
                // area: thresh 7 gives param 2 and area 30 + 3*10 = 60. At 5 or below, param
                // equals thresh and area stays 5.
                if(thresh>5){
                    param = thresh-5;
                    area = 30+(5-param)*10;

                }
                rgbMat = Imgcodecs.imread(mImgPath);
                Imgproc.cvtColor(rgbMat, grayMat, Imgproc.COLOR_BGR2GRAY);
                Long difTime =System.currentTimeMillis() - start;
                Log.d("cv", "程序运行时间14：" + difTime + "ms");

                // CLAHE with clip limit 1 on a 64 by 64 tile grid evens local contrast in place
                // before thresholding.
                CLAHE clahe = Imgproc.createCLAHE(1, new Size(64,64));
                clahe.apply(grayMat, grayMat);
                Log.d("cv", "程序运行时间17.5：" + difTime + "ms");


                Log.d("cv", "程序运行时间18：" + (System.currentTimeMillis() - start) + "ms");
                Mat binary = new Mat();
                Mat hierarchy = new Mat();
                // Runs six passes at thresholds starting from 10*param + 25 and rising by 10, so
                // param 2 gives 45, 55, 65, 75, 85 and 95. Later passes add only the spots that
                // hasPoint does not match.
                for (int i = 0; i <6 ; i++) {
                    Double mThreshold = 10 * param + i* 10 +25;
                    Log.d("cv", "程序运行时间18-"+i+" : " + (System.currentTimeMillis() - start) + "ms");
                    getResultForThresh(binary,hierarchy,mThreshold,area);
                }

                Log.d("cv", "程序运行时间19：" + (System.currentTimeMillis() - start) + "ms");
                // writeToFile receives the marked rgbMat, the source path and the count, and the
                // string it returns is reported as imgUrl.
                String imgUrl = writeToFile( rgbMat,mImgPath,num);
                Log.d("cv", "程序运行时间：" + (System.currentTimeMillis() - start) + "ms");

                Log.d("cv", "数量：" + num);
                Log.d("cv", "次数：" + t);
                mMap.put("num",num);
                mMap.put("imgUrl",imgUrl);
                mMap.put("pixel",rgbMat.width()+"*"+rgbMat.height());
                // The Mats are released only after pixel has read rgbMat's size.
                rgbMat.release();
                grayMat.release();
                return mMap;
            } catch (Exception e) {
                MyErrorText.writeText(mContext, "imgdealnew1--" + e.toString());
                return mMap;
            }

        }



}
