/*
 * Counts objects in an image by the perimeters of their outlines. imgDealNew grayscales and
 * CLAHE-equalises the image, inverse-thresholds it at 115, smooths the mask with median filters
 * and repeated dilate/erode steps, and then takes outer contours. Perimeters between 200 and 5000
 * are sorted longest first, and one of them, widened by the threshold parameter, becomes the
 * single-object reference. Each contour's perimeter is then mapped onto bands of that reference to
 * count 1, 2, 3 or more. The labelled image is written out, and the count, image URL and size are
 * returned in a map.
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
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;

public class MyalgorithmJgx extends Myalgorithm {

    //cv::threshold( InputArray src, OutputArray dst, double thresh, double maxval, int type )
    // type: THRESH_BINARY,THRESH_BINARY_INV,THRESH_TRUNC,THRESH_TOZERO,THRESH_TOZERO_INV，
    private Map mMap = new HashMap();
    private String mIsTest = "";
    private Double maxSize = 6000.0;
    private Map<Integer, ArrayList<ArrayList<Double>>> centerList = new HashMap();

    public MyalgorithmJgx(Context context, String imgPath, String thresholdValue, String isTest) {
        super(context, imgPath, thresholdValue, isTest);
    }

    public Map imgDealNew() {
        try {
            // A non-numeric string throws here and is handled by the catch at the end.
            double param = Double.parseDouble(mThresholdValue);

            long start = System.currentTimeMillis();
            //读取RGB格式的图片
            Mat src = Imgcodecs.imread(mImgPath);

            //灰度图
            Mat grayMat = new Mat();
            Imgproc.cvtColor(src, grayMat, Imgproc.COLOR_BGR2GRAY);//灰度化
            long totalTime = System.currentTimeMillis() - start;
            Log.d("cv", "程序运行时间14：" + totalTime + "ms");

            //对比度提升
            CLAHE clahe = Imgproc.createCLAHE(1.0, new Size(64, 64));
            clahe.apply(grayMat, grayMat);

            Mat l1 = new Mat();
            // Pixels at or below 115 become white, so dark areas form the mask.
            Imgproc.threshold(grayMat, l1, 115, 255.0, Imgproc.THRESH_BINARY_INV);

            Log.d("cv", "程序运行时间17.2：" + totalTime + "ms");

            //中值滤波 进行平滑处理，
            Imgproc.medianBlur(l1, l1, 3);
            // Three 3 × 3 median passes in all, each removing isolated specks smaller than the
            // kernel from the binary mask.
            Imgproc.medianBlur(l1, l1, 3);
            Imgproc.medianBlur(l1, l1, 3);

            //矩形的形态学结构元素
            Mat element = Imgproc.getStructuringElement(Imgproc.CV_SHAPE_RECT, new Size(5, 5));

            //反复膨胀腐蚀，去除噪点
            Imgproc.dilate(l1, l1, element);
            // A dilation followed by an erosion with the same 5 × 5 rectangle is a morphological
            // closing; done four times, it fills small holes and narrow gaps in the white regions
            // without growing their overall outline.
            Imgproc.erode(l1, l1, element);
            Imgproc.dilate(l1, l1, element);
            Imgproc.erode(l1, l1, element);
            Imgproc.dilate(l1, l1, element);
            Imgproc.erode(l1, l1, element);
            Imgproc.dilate(l1, l1, element);
            Imgproc.erode(l1, l1, element);

            Log.d("cv", "程序运行时间17.5：" + totalTime + "ms");

            //提取所有轮廓存入contours
            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat();
            // RETR_EXTERNAL returns outer boundaries only, so a hole is not measured or counted as
            // a region of its own.
            Imgproc.findContours(l1, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
            Log.d("cv", "程序运行时间17.6：" + totalTime + "ms");

            Log.d("cv-contours", String.valueOf(contours.size()));

            totalTime = System.currentTimeMillis() - start;
            Log.d("cv", "程序运行时间18：" + totalTime + "ms");

            List<Double> list = new ArrayList<Double>();
            for (int i = 0; i < contours.size(); i++) {
                MatOfPoint2f dst = new MatOfPoint2f();
                dst.fromArray(contours.get(i).toArray());
                double len = Imgproc.arcLength(dst, true);
                // Only closed perimeters strictly between 200 and 5000 pixels become reference
                // candidates.
                if (len > 200 && len < 5000) {
                    list.add(len);
                }
                dst.release();
            }
            //按周长从大到小排序
            Collections.sort(list);
            Collections.reverse(list);
            int len = list.size();
            double averageLen = 0.0;
            if (len > 0) {
                // len / 3 is integer division, so the pick is the entry at index len/3 of the
                // descending list: 10 lengths give index 3 (the fourth longest), and 1 or 2 give
                // index 0. No lengths leave the reference at 0, and then nothing is counted.
                averageLen = list.get(Math.round(len / 3));
            }

            // Widens the reference by a share that shrinks as param grows: 300 with param 5
            // becomes 360, and with param 10 becomes 330.
            averageLen = averageLen + Math.round(averageLen / param);
            Map<Integer, ArrayList<Integer>> finishList = new HashMap();
            totalTime = System.currentTimeMillis() - start;
            Log.d("cv", "程序运行时间19：" + totalTime + "ms");

            //按周长估算每个轮廓包含的数量
            int num = 0;
            for (int i = 0; i < contours.size(); i++) {
                MatOfPoint2f dst = new MatOfPoint2f();
                dst.fromArray(contours.get(i).toArray());

                Point centerPt = new Point(Imgproc.moments(contours.get(i)).get_m10() / Imgproc.moments(contours.get(i)).get_m00(),
                        Imgproc.moments(contours.get(i)).get_m01() / Imgproc.moments(contours.get(i)).get_m00());

                // Perimeter bands with A = averageLen: 1 up to A, 2 up to 1.7A, 3 up to 2.34A, 4
                // up to 2.88A, 5 up to 3.4A, and beyond that 5 plus one for each further 0.54A,
                // rounded. Only the first two bands also require at least 200. Example: A = 360
                // gives limits of 360, 612, about 842, about 1037 and 1224.
                double cellLen = Imgproc.arcLength(dst, true); //封闭轮廓的周长
                int perX = 100;

                double pos = Math.ceil(centerPt.x / perX);

                //周长不超过标准值，计为1
                if (cellLen <= averageLen && cellLen >= 200) {
                    num = num + 1;
                    String text = "1";

                    // A single object gets only a smaller label; contours counted as several also
                    // get their outline drawn in yellow (BGR 0, 255, 255).
                    Imgproc.putText(src, text, centerPt, Imgproc.FONT_HERSHEY_SIMPLEX, 2, new Scalar(0, 255, 0), 2);
                } else if ((cellLen > averageLen && cellLen <= averageLen * 2 * 0.85) & cellLen >= 200) {
                    num = num + 2;
                    String text = "2";
                    Imgproc.drawContours(src, contours, i, new Scalar(0, 255, 255), 1, 8, hierarchy, 0, new Point());
                    Imgproc.putText(src, text, centerPt, Imgproc.FONT_HERSHEY_SIMPLEX, 3, new Scalar(0, 255, 0), 2);
                } else if (cellLen > 2 * averageLen * 0.85 && cellLen <= averageLen * 3 * 0.78) {
                    num = num + 3;
                    String text = "3";
                    Imgproc.drawContours(src, contours, i, new Scalar(0, 255, 255), 1, 8, hierarchy, 0, new Point());
                    Imgproc.putText(src, text, centerPt, Imgproc.FONT_HERSHEY_SIMPLEX, 3, new Scalar(0, 255, 0), 3);
                } else if (cellLen > 3 * averageLen * 0.78 && cellLen <= averageLen * 4 * 0.72) {
                    num = num + 4;
                    String text = "4";
                    Imgproc.drawContours(src, contours, i, new Scalar(0, 255, 255), 1, 8, hierarchy, 0, new Point());
                    Imgproc.putText(src, text, centerPt, Imgproc.FONT_HERSHEY_SIMPLEX, 3, new Scalar(0, 255, 0), 3);
                } else if (cellLen > 4 * averageLen * 0.72 && cellLen <= averageLen * 5 * 0.68) {
                    num = num + 5;
                    String text = "5";
                    Imgproc.drawContours(src, contours, i, new Scalar(0, 255, 255), 1, 8, hierarchy, 0, new Point());
                    Imgproc.putText(src, text, centerPt, Imgproc.FONT_HERSHEY_SIMPLEX, 3, new Scalar(0, 255, 0), 3);
                } else if (averageLen > 0 && cellLen > averageLen * 5 * 0.68) {

                    // Example: A = 360 and a perimeter of 1500 give (1500 - 1224) / 194.4 ≈ 1.42,
                    // which rounds to 1, so the contour counts as 6.
                    int m = (int) Math.round((cellLen - averageLen * 5 * 0.68) / (0.54 * averageLen));
                    num = num + 5 + m;
                    String text = String.valueOf(5 + m);
                    Imgproc.drawContours(src, contours, i, new Scalar(0, 255, 255), 1, 8, hierarchy, 0, new Point());
                    Imgproc.putText(src, text, centerPt, Imgproc.FONT_HERSHEY_SIMPLEX, 4, new Scalar(0, 255, 0), 3);
                }
                dst.release();
            }

            totalTime = System.currentTimeMillis() - start;
            Log.d("cv", "程序运行时间2：" + totalTime + "ms");

            totalTime = System.currentTimeMillis() - start;
            Log.d("cv", "程序运行时间3：" + totalTime + "ms");
            // writeToFile receives the labelled image and the total, and its return value becomes
            // imgUrl.
            String imgUrl = writeToFile(src, mImgPath, num);
            totalTime = System.currentTimeMillis() - start;
            Log.d("cv", "程序运行时间：" + totalTime + "ms");

            Log.d("cv", "数量：" + num);

            mMap.put("num", num);
            mMap.put("imgUrl", imgUrl);
            // The size is read before src is released below.
            mMap.put("pixel", src.width() + "*" + src.height());
            src.release(); //释放内存 OpenCV!!

            grayMat.release(); //释放内存 OpenCV!!
            l1.release(); //释放内存 OpenCV!!
            hierarchy.release(); //释放内存 OpenCV!!
            element.release(); //释放内存 OpenCV!!
            for (MatOfPoint contour : contours) {
                contour.release(); //释放内存 OpenCV!!
            }
        } catch (Exception e) {
            // Any failure above, such as a bad threshold string or an unreadable image, lands
            // here, and the map is returned without the entries not yet put.
            String errText = "imgdealnew1--" + e.toString();
            MyErrorText.writeText(mContext, errText);
        }
        return mMap;
    }

}
