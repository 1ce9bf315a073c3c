/*
 * Image-analysis helpers built on OpenCV: point tests and distances, statistics over doubles
 * (variance, standard deviation, median, mean), and saving an annotated result image. writeToFile
 * stamps the current time and a count onto a Mat and writes it as a JPEG under the directory
 * copied from MyGlobalVar.mDir at construction. It then asks the media scanner to index the file.
 * The statistics are static except the mean, and median reorders the list it is given.
 */
package com.galtario.flutterkymzz3.subsidiary;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class Myalgorithm {
    public Context mContext;
    public String mImgPath;
    /**
     * Static, so each new instance overwrites it for all instances. writeToFile prefixes names
     * with it directly, so it must end with a path separator.
     */
    public  static String mDir;
    public Double param = 3.0;
    public Integer num = 0;
    public String mThresholdValue;
    /**
     * writeToFile stores the timestamp of the last saved image here under "strCurTime".
     */
    private Map mMap = new HashMap();
    /**
     * Inserted after "result" in each saved file name.
     */
    private String mIsTest = "";


    public Myalgorithm(Context context, String imgPath, String thresholdValue, String isTest) {
        mThresholdValue = thresholdValue;
        mImgPath = imgPath;
        mContext = context;
        mDir = MyGlobalVar.mDir;
        mIsTest = isTest;
    }

    //    判断当前点是否在点阵的矩形内
    public Boolean checkPointInRectPoints(Point[] RectPoints, Point centerPoint) {
        // Inclusive bounding-box test against the points' minimum and maximum x and y, not an
        // exact polygon test. Each bound starts past every point, so a coordinate of 0 counts.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (Point temp : RectPoints) {
            if (minX > temp.x) {
                minX = temp.x;
            }
            if (minY > temp.y) {
                minY = temp.y;
            }
            if (maxX < temp.x) {
                maxX = temp.x;
            }
            if (maxY < temp.y) {
                maxY = temp.y;
            }
        }
        // With an empty array the bounds stay infinite and minX exceeds maxX, so the result is
        // false.
        if (centerPoint.x <= maxX && centerPoint.x >= minX && centerPoint.y <= maxY && centerPoint.y >= minY) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * 返回值是方差的值
     *
     * */
    public static double getVariance(double[] x) {
        // Population variance, dividing by m rather than m-1. For {1, 3}: mean 2, variance (1+1)/2
        // = 1. An empty array gives 0/0, which is NaN.
        int m=x.length;
        double sum=0;
        for(int i=0;i<m;i++){//求和
            sum+=x[i];
        }
        double dAve=sum/m;//求平均值
        double dVar=0;
        for(int i=0;i<m;i++){//求方差
            dVar+=(x[i]-dAve)*(x[i]-dAve);
        }
        return dVar/m;
    }
    /**
     * Square root of the same population variance, taken over a list. An empty list yields NaN.
     */
    public static double getStandardDiviation(ArrayList<Double> x) {
        int m=x.size();
        double sum=0;
        for(int i=0;i<m;i++){//求和
            sum+=x.get(i);
        }
        double dAve=sum/m;//求平均值
        double dVar=0;
        for(int i=0;i<m;i++){//求方差
            dVar+=(x.get(i)-dAve)*(x.get(i)-dAve);
        }
        return Math.sqrt(dVar/m);
    }
    /**
     * 中位数
     */
    public static double median(ArrayList<Double> m) {
        if(m.size()==0){
            return 0;
        }
        // Quickselect: each partition puts its pivot at its final sorted index i, and the loop
        // narrows toward the middle index k. For an even size k is size/2-1, so the lower middle
        // value is returned rather than the average of the two. For example, {4, 1, 3, 2} gives 2.
        int index = m.size() - 1 ;
        //利用快排的partition思想
        int i = partition(m, 0, index) ;
        if(m.size()%2==0){
            //偶数的情况
            int k = m.size()/2-1;
            while(i != k){
                if(i > k){
                    i = partition(m, 0, i-1) ;
                }else{
                    i = partition(m, i+1, index) ;
                }
            }
        }
        else{
            int k = m.size()/2;
            while(i != k){
                if(i > k){
                    i = partition(m, 0, i-1) ;
                }else{
                    i = partition(m, i+1, index) ;
                }
            }
        }
        return  m.get(i);
    }

    /**
     * 平均值
     */

    public double doubleArrage(ArrayList<Double> arr) {

        // Divides each element before adding it: {2, 4} gives 1 + 2 = 3. An empty list returns
        // 0.0.
        double arrSize = arr.size();
        double arrDouble = 0.0;
        for (int i = 0; i < arrSize; i++) {
            arrDouble += arr.get(i)/arrSize;
        }
        return arrDouble;
    }

    /**
     * 快速排序的partition 方法
     */
    private static int partition(ArrayList<Double> a, int index1, int index2){
        // Takes the first element as pivot and moves both range ends inward, filling each hole
        // from the opposite side. On return, everything left of index1 is at most the pivot and
        // everything right of it is at least the pivot. Requires index1 <= index2 within bounds.
        double x=a.get(index1);
        //双指针移动
        while(index1<index2){
            boolean moveNext = true ;
            while((index1<index2) && moveNext){
                if(a.get(index2)>=x){
                    index2-- ;
                }else{
                    //替换
                    a.set(index1, a.get(index2)) ;
                    moveNext = false ;
                }
            }
            moveNext = true ;
            while((index1<index2) && moveNext){
                if(a.get(index1) <=x){
                    index1++ ;
                }else{
                    //替换
                    a.set(index2, a.get(index1)) ;
                    moveNext = false ;
                }
            }
        }
        a.set(index1, x) ;
        return index1 ;
    }
    /*
    配对时w查h差值
     */
    public Double  wDiffh(Double value1,Double value2){
        // Ratio of the larger value to the smaller, so it is at least 1: both (6, 3) and (3, 6)
        // give 2.0. If the smaller value is zero or negative, the result is 0.0.
        if ( value1>value2&&value2>0){
            double dist = value1/value2;
            return dist;
        }else if ( value1<=value2&&value1>0){
            double dist = value2/value1;
            return dist;
        }else
        {
            return 0.0;
        }
    }

    public double dist(Point em, Point cp) {
        double a  = Math.abs(cp.x-em.x);
        double b  = Math.abs(cp.y-em.y);
        double dist = Math.sqrt(a*a+b*b);
        return dist;
    }
    public  String writeToFile(Mat rgb, String imgpath, int num ){
        try {
            String filePath = imgpath;
            // The base name keeps its dot: "/x/img.png" becomes "img.", and "jpg" is appended
            // later. Without a dot, lastIndexOf gives -1, so this part is empty.
            int filepathIndex = filePath.lastIndexOf('/');
            String imgFileName = filePath.substring(filepathIndex +1 , filePath.length());
            String filename = imgFileName.substring(0,imgFileName.lastIndexOf(".")+1);
//            获取日期
            SimpleDateFormat simpleDate = new SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE);
            simpleDate.applyPattern("yyyy-MM-dd HH:mm:ss");
            String strCurTime = simpleDate.format(System.currentTimeMillis());
//            数字时间都写一遍
            Point point1 = new Point(150,150);
            // Draws onto the caller's Mat in place, in green at (150,150) with scale 3 and
            // thickness 3. The passed image is therefore changed even if the write fails.
            Imgproc.putText(rgb , "time: " + strCurTime +"; " + "count: " + num ,point1 , Imgproc.FONT_HERSHEY_SIMPLEX,3.00,new Scalar(0,255,0),3);
            // The time pattern puts spaces and colons into the name. Images with different num
            // values written in the same second get distinct names.
            String imgName = "result"+ mIsTest +"-" + num + "-" + strCurTime  + "-" + filename + "jpg";
            // imwrite picks the JPEG encoder from the .jpg extension. A false result returns an
            // empty string, the same as an exception, so callers test for empty.
            if (!Imgcodecs.imwrite(mDir + imgName,rgb)) {
                return "";
            }
            saveImageToGallery(mContext, mDir + imgName,imgName);
            mMap.put("strCurTime",strCurTime);
            return (mDir + imgName);
        } catch (Exception e)
        {
            Log.d("cv", "写入失败：" + e.toString());
            return "";
        }
    }
    /**
     * 功能描述：通知图库扫描已保存的图片
     */
    public void saveImageToGallery(Context context, String filePath,String imgname) {
        System.out.println("--------保存了一张点苗图----------" + filePath);
//        通知图库更新
        String[] paths = new String[]{Environment.getExternalStorageDirectory().getAbsolutePath(), filePath};
        MediaScannerConnection.scanFile(mContext, paths, null, null);
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));

    }
}
