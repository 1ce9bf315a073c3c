/*
 * Counts dark, blob-like objects in an image file and returns the count together with an annotated
 * copy of the image. imgDealNew reads and grayscales the image, equalises it with CLAHE, and calls
 * getMeanSize to estimate a typical object area and gray level, which every later filter uses. It
 * then runs several inverse-threshold passes through getResultForThresh at rising gray levels.
 * Each pass keeps contours that isObject accepts and whose rectangle covers no centre already
 * recorded in centerList, and files each kept contour in finishList. A last walk over finishList
 * draws a green dot for each object and adds it to num.
 */
package com.galtario.flutterkymzz3.subsidiary;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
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
import org.opencv.imgproc.Moments;

public class MyalgorithmBigNmb extends Myalgorithm {
    //cv::threshold( InputArray src, OutputArray dst, double thresh, double maxval, int type )
    // type: THRESH_BINARY,THRESH_BINARY_INV,THRESH_TRUNC,THRESH_TOZERO,THRESH_TOZERO_INV，
    private Map mMap = new HashMap();
    private String mIsTest = "";
    private Double maxSize = 2000.0;
    /**
     * Shared scratch buffer: checkPointInList and both finishList walks refill it with fromArray
     * before each use, so its contents last only until the next such call.
     */
    private MatOfPoint2f pt = new MatOfPoint2f();
    /**
     * Grayscale image, equalised in place by CLAHE; getMeanSize, the threshold passes and every
     * gray sample read it, and imgDealNew releases it at the end.
     */
    private Mat grayMat = new Mat();
    private Mat rgbMat = new Mat();
    /**
     * Corner buffer that RotatedRect.points fills; it must keep length 4.
     */
    private Point[] referencePoints = new Point[4];
    private Mat box = new Mat();
    private long t = 0;
    /**
     * Centre gray level set by getMeanSize; imgDealNew raises it to at least 30 and derives the
     * start threshold from it, and isObject uses it as its reference gray.
     */
    private double agvGrayVal = 0.0;
    /**
     * Typical object area: getMeanSize estimates it, the threshold parameter scales it, and it
     * shrinks before each pass; the area checks in getResultForThresh, isObject and the final walk
     * all compare against it.
     */
    private double meanSize = 0;
    private double limit = 0;
    /**
     * Strip width for bucketing centres by index = ceil(x / perX), so x = 95 falls in strip 4 at
     * width 30; imgDealNew widens it to 100 when meanSize exceeds 150.
     */
    private int perX = 30; //按图片宽度判断  每30个像素进行一次
    /**
     * Only when this is set does the final walk drop small objects that lie inside an enlarged
     * large-object rectangle.
     */
    private boolean isBig = false;

    /**
     * Maps a strip index to the centres recorded in that strip; hasPoint reads strips i-1, i and
     * i+1, and getResultForThresh appends to them.
     */
    private Map<Integer, ArrayList<Point>> centerList = new HashMap(); //记录点所在区域的centers
    /**
     * Maps a centre key "x-y" to its contour; an object with exactly the same centre replaces the
     * earlier one, and checkPointInList rebinds an existing key to the newly matched contour.
     */
    private Map<String, MatOfPoint> finishList = new HashMap(); //记录已处理中心点

    private Double middle = 0.0;

    public MyalgorithmBigNmb(Context context, String imgPath, String thresholdValue, String isTest) {
        super(context, imgPath, thresholdValue, isTest);
    }
    private Point center;

    /**
     * Builds the contour's minimum-area rectangle, finds its strip with the same formula
     * getResultForThresh uses, and asks checkPointInList about that strip and its two neighbours,
     * stopping at the first hit. A hit means an earlier pass already recorded this object. Contour
     * and box are released only on the no-hit path, which is why getResultForThresh refills dst
     * before using it again.
     */
    private Boolean hasPoint(MatOfPoint2f contour, MatOfPoint pointsMat) {
        boolean hasPoint = false;
        RotatedRect rect = Imgproc.minAreaRect(contour);
        Imgproc.boxPoints(rect, box);
        int currindex = (int) Math.ceil(rect.center.x / perX);
        // Before anything is recorded the map is empty, so every contour counts as new.
        if (!centerList.isEmpty()) {
            //判断当前区域列表中是否存在
            hasPoint = checkPointInList(rect, centerList.get(currindex), pointsMat);
            if (hasPoint) {
                return hasPoint;
            }

            //判断前一个区域中是否存在
            hasPoint = checkPointInList(rect, centerList.get(currindex - 1), pointsMat);
            if (hasPoint) {
                return hasPoint;
            }

            //判断后一个区域中是否存在
            hasPoint = checkPointInList(rect, centerList.get(currindex + 1), pointsMat);
            if (hasPoint) {
                return hasPoint;
            }
        }
        contour.release();
        box.release();
        return hasPoint;
    }

    /**
     * Returns true for the first listed centre lying inside or on rect; as a side effect, that
     * centre's finishList entry then points at pointsMat.
     */
    private Boolean checkPointInList(RotatedRect rect, ArrayList<Point> list, MatOfPoint pointsMat) {
        boolean hasPoint = false;
        if (list != null) {
            //逐个判断已记录的中心点，符合要求的直接返回
            int size = list.size();
            for (int i = 0; i < size; i++) {
                center = list.get(i);

                rect.points(referencePoints);//referencePoints长度是4
                boolean pointIn = checkPointInRectPoints(referencePoints, center);
                if (pointIn) {
                    //判断中心点是否在矩形内
                    pt.fromArray(referencePoints);
                    double disMin = Imgproc.pointPolygonTest(pt, center, false);
                    // With measureDist false, pointPolygonTest returns +1 inside, 0 on the edge
                    // and -1 outside, so > -1 also accepts points on the boundary.
                    if (disMin > -1) {
                        String key = center.x + "-" + center.y;
                        // Replacing the entry means the final walk measures the contour from the
                        // most recent pass that matched this centre.
                        finishList.put(key, pointsMat);
                        hasPoint = true;
                        break;
                    }
                }
            }
        }
        return hasPoint;
    }

    /**
     * 按阈值二值化并提取轮廓，将所在区域中尚未记录且符合条件的对象存入finishList和centerList
     *
     * @param binaryMat  二值化结果Mat，可复用
     * @param hierarchy  轮廓层级
     * @param threshold  灰度阈值
     */
    private void getResultForThresh(Mat binaryMat, Mat hierarchy, Double threshold) {
        //根据阈值进行二值化
        Imgproc.threshold(grayMat, binaryMat, threshold, 255.0, Imgproc.THRESH_BINARY_INV);
        // THRESH_BINARY_INV turns pixels at or below the threshold white, so the contours found
        // below outline regions darker than the threshold.
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

        //拿到阈值的所有轮廓存入contours,设置的轮廓提取模式为外边缘提取轮廓
        Imgproc.findContours(binaryMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
        int length = contours.size();

        double gray = 0.0;
        double area = 0.0;
        MatOfPoint2f dst = new MatOfPoint2f();
        for (int i = 0; i < length; i++) {
            //排除点数异常的轮廓
            int pointCount = contours.get(i).toArray().length;

            // With CHAIN_APPROX_NONE every boundary pixel is a point, so this caps the outline at
            // 600 points and drops larger merged regions.
            if (pointCount <= 600) {//可根据实际数据进行调整
                area = Imgproc.contourArea(contours.get(i));
                // Example: a meanSize of 40 gives a floor of 10; below 3 the floor is 0, so any
                // contour with positive area passes.
                limit = meanSize / 4;

                if(meanSize < 3){
                    limit = 0;
                }

                dst.fromArray(contours.get(i).toArray());

                //面积需大于下限，且附近区域中尚未记录该对象
                if (area > limit && !hasPoint(dst, contours.get(i))) {
                    Moments moments = Imgproc.moments(contours.get(i));
                    gray = getAgvGrayVal(contours.get(i).toArray());
                    // Centroid from the moments, read as row m01/m00 and column m10/m00 and
                    // truncated to int.
                    double originGray = grayMat.get(
                            (int) (moments.get_m01() / moments.get_m00()),
                            (int) (moments.get_m10() / moments.get_m00())
                    )[0];
                    // The object's gray is the darker of its boundary mean and its centroid pixel.
                    if (originGray < gray) {
                        gray = originGray;
                    }

                    // Refilled because hasPoint released dst on the path that leads here.
                    dst.fromArray(contours.get(i).toArray());
                    RotatedRect rect = Imgproc.minAreaRect(dst);

                    //根据条件筛查
                    if (isObject(area, gray, rect)) {

                        Point center = rect.center;
                        String key = center.x + "-" + center.y;
                        finishList.put(key, contours.get(i));

                        // Same strip formula as hasPoint, so later passes find this centre in the
                        // right list.
                        int currindex = (int) Math.ceil(center.x / perX);

                        if (centerList.get(currindex) == null) {
                            ArrayList<Point> list = new ArrayList<>();
                            list.add(rect.center);
                            centerList.put(currindex, list);
                        } else {
                            ArrayList<Point> list = centerList.get(currindex);
                            list.add(rect.center);
                            centerList.put(currindex, list);
                        }

                        wDiffh(rect.size.height, rect.size.width);
                    }
                }
            }
        }

        // binaryMat and hierarchy belong to the caller, which passes the same objects to the next
        // pass.
        contours.clear();
        binaryMat.release();
        hierarchy.release();
    }

    // 判断是否为细胞, 过小的直接去除，加上灰度判断过滤掉非细胞的影响
    public boolean isObject(double area, double gray, RotatedRect rect) {
        double o = agvGrayVal;
        double c = o + 60;
        double w = 0.6;//灰度权重

        if (area < meanSize / 4) {
            return false;
        }

        if (c < gray) {
           return false;
        }

        if (o < gray) {
            w = w * (o / gray);
        }

        //面积权重，面积不小于平均面积时为1
        double s = 1.0;
        if (area < meanSize) {
            s = area / meanSize;
        }

        double wpct = rect.size.height;
        double hpct = rect.size.width;
        double m = wDiffh(wpct, hpct);

        if (area < meanSize && m > 6) {
            return false;
        }
        double bonus = 0.0;
        if (m > 2 && m < 5) {
            bonus = 0.2;
        }

        if (s + w + bonus < 1) {
            return false;
        }
        return true;
    }

    // 获取平均灰度信息
    public double getAgvGrayVal(Point[] data) {
        double grayval = 0;
        double sumgray = 0;
        double length = data.length;

        for (int i = 0; i < length; i++) {
            sumgray = sumgray + grayMat.get((int) data[i].y, (int) data[i].x)[0];
        }

        if (length > 0) {
            grayval = sumgray / length * 1.0;
        }

        return grayval;
    }

    // 估算细胞的平均面积和平均灰度
    public void getMeanSize() {
        Mat binaryMat = new Mat();
        Imgproc.threshold(grayMat, binaryMat, 70, 255.0, Imgproc.THRESH_BINARY_INV);
        List<MatOfPoint> listOfPoint = new ArrayList();
        Mat hierarchy = new Mat();
        Imgproc.findContours(binaryMat, listOfPoint, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
        // Example: a 4000 × 3000 image gives 12,000,000 / 6,000,000 = 2, so kept areas lie between
        // 2 and 1000 pixels.
        double mlimit = (grayMat.size().height * grayMat.size().width) / 6000 / 1000;
        int currsize = listOfPoint.size();
        ArrayList<Double> listVal = new ArrayList<Double>();
        ArrayList<Double> listAreaMax = new ArrayList<Double>();
        double tempval;
        double avgval = 0;

        for (int i = 0; i < currsize; i++) {
            Moments moments = Imgproc.moments(listOfPoint.get(i));
            //过滤面积为0的轮廓
            if (moments.m00 > 0) {
                int x = (int) (moments.m10 / moments.m00);
                int y = (int) (moments.m01 / moments.m00);
                tempval = grayMat.get(y, x)[0];
                listVal.add(tempval);
            }
        }

        //估算细胞中心的平均灰度值
        avgval = doubleArrage(listVal);
        for (int i = 0; i < currsize; i++) {
            Moments moments = Imgproc.moments(listOfPoint.get(i));
            //过滤面积
            if (moments.m00 > 0) {
                int x = (int) (moments.m10 / moments.m00);
                int y = (int) (moments.m01 / moments.m00);

                double currSize = Imgproc.contourArea(listOfPoint.get(i));

                //中心灰度高于平均值且面积在上下限之间
                if (grayMat.get(y, x)[0] > avgval && currSize > mlimit && currSize < (mlimit * 500)) {
                    listAreaMax.add(currSize);
                }
            }
        }

        double limitDiviation = getStandardDiviation(listAreaMax);
        //剔除掉过小的有干扰的
        ArrayList<Double> listSize = new ArrayList<Double>();
        for (double dt : listAreaMax) {
            if (dt > limitDiviation) {
                listSize.add(dt);
            }
        }

        meanSize = doubleArrage(listSize);
        agvGrayVal = doubleArrage(listVal);

        binaryMat.release();
        hierarchy.release();
    }

    /**
     * Runs the whole pipeline and returns mMap with num, imgUrl and pixel; each step reads fields
     * that the steps before it set.
     */
    public Map imgDealNew() {
        try {
            // A non-numeric threshold string throws here and ends in the catch at the bottom.
            param = Double.parseDouble(mThresholdValue);

            long start = System.currentTimeMillis();

            // imread gives BGR channel order, hence COLOR_BGR2GRAY.
            rgbMat = Imgcodecs.imread(mImgPath);
            Imgproc.cvtColor(rgbMat, grayMat, Imgproc.COLOR_BGR2GRAY);//灰度化
            long totalTime = System.currentTimeMillis() - start;
            Log.d("cv", "程序运行时间14：" + totalTime + "ms");

            //直方图均衡化
            CLAHE clahe = Imgproc.createCLAHE(1.0, new Size(64, 64));
            // Clip limit 1.0 over 64 × 64 tiles, applied in place, so every later read of grayMat
            // sees the equalised image.
            clahe.apply(grayMat, grayMat);

            Log.d("cv", "程序运行时间17.5：" + totalTime + "ms");

            long stepTime = System.currentTimeMillis();
            Log.d("cv", "程序运行时间18：" + (stepTime - start) + "ms");

            Mat binaryMat = new Mat();
            Mat hierarchy = new Mat();

            //扫描全图，统计细胞平均面积，用于后续批量过滤掉小面积数据
            getMeanSize();

            //根据阈值参数调整平均面积
            meanSize = meanSize + (5 - param) / 3 * meanSize;
            // The line above multiplies meanSize by 1 + (5 - param)/3, so param 2 doubles it, 5
            // keeps it and 8 zeroes it. A reference gray below 13 then halves it.
            if (agvGrayVal < 13) {
                meanSize = meanSize * 0.5;
            }
            if (agvGrayVal < 30) {
                agvGrayVal = 30;
            }

            Log.d("cv", "perX-" + perX);
            // Example: a reference of 40 starts at 60, and five passes then run at 60, 75, 90, 105
            // and 120.
            double gray = agvGrayVal + 20;//起始阈值，之后逐次递增
            // Number of threshold passes, separate from the field limit.
            int limit = 5;

            // 平均面积较大时，减少阈值轮数并扩大分区宽度
            if (meanSize > 150) {
                limit = 3;
                perX = 100;
                isBig = true;
            }

            //阈值参数较小时，降低起始阈值并减少轮数
            if (param < 4) {
                // Overrides the pass count set above. Example: param 3 gives a start of reference
                // + 10 and 5 - 2 = 3 passes; param 2.5 truncates (int) 2.5 to 2, also giving 3
                // passes; param 0 or below gives no passes.
                gray = 20 + agvGrayVal + (param - 4) * 10;
                limit = 5 - (int) (5 - param);
            }

            for (int i = 0; i < limit; i++) {
                double ct = i * 15 + gray;

                stepTime = System.currentTimeMillis();

                // Multiplies meanSize by 1 - 0.03·i, compounding: from 100 the passes see 100, 97,
                // about 91.2, about 83.0 and about 73.0, so higher thresholds accept smaller
                // areas.
                meanSize = meanSize * (1 + (gray - ct) / 500);
                Log.d("cv", "程序运行时间18-" + i + " : " + (stepTime - start) + "ms");
                getResultForThresh(binaryMat, hierarchy, ct);
            }
            // Holds enlarged rectangles (width × 2, height × 3.5) of objects whose area exceeds
            // twice the final meanSize.
            List<RotatedRect> rectList = new ArrayList<>();//大面积对象的扩大区域
            try{
                // An exception inside the walk is logged, and rectList keeps whatever it held so
                // far.
                finishList.forEach((key,data)-> {
                    double objSize = Imgproc.contourArea(data);
                    pt.fromArray(data.toArray());
                    RotatedRect rect = Imgproc.minAreaRect(pt);
                    center = rect.center;

                    //扩大中心点矩形区域
                    rect.size.width = rect.size.width * 2;
                    rect.size.height = rect.size.height * 3.5;

                    rect.points(referencePoints);

                    if (objSize > meanSize*2) {
                        rectList.add(rect);
                    }
                });
            }catch (Exception e){
                Log.d("cv", "程序运行时间19-e: " + e);
            }
            Log.d("cv", "程序运行时间19-2: " + (stepTime - start) + "ms");

            finishList.forEach((key,data)-> {
                double objSize = Imgproc.contourArea(data);
                pt.fromArray(data.toArray());
                RotatedRect rect = Imgproc.minAreaRect(pt);
                center = rect.center;

                boolean isBigObject = false;
                // Only objects under half of meanSize are checked, so the large objects themselves
                // are never dropped; a centre inside or on any enlarged rectangle is not counted.
                if (objSize < meanSize/2 && isBig) {
                    for (RotatedRect objRect : rectList) {
                        //从列表中查找是否存在点
                        objRect.points(referencePoints);

                        boolean pointIn = checkPointInRectPoints(referencePoints, center);
                        if (pointIn) {
                            //判断中心点是否在矩形内
                            pt.fromArray(referencePoints);
                            double disMin = Imgproc.pointPolygonTest(pt, center, false);
                            if (disMin > -1) {
                                isBigObject = true;
                                break;
                            }
                        }
                    }
                }

                if (!isBigObject) {
                    //筛选出不在指定区域内的点
                    num = num + 1;
                    //在图像上标记
                    double rsize = objSize / 20;
                    // Dot radius from area/20: above 6 gives 4, above 3 gives 3, otherwise 2; an
                    // area of 100 gives 5 and so radius 3.
                    int lmtSize = rsize > 6 ? 4 : (rsize > 3 && rsize <= 6) ? 3 : 2;
                    // Thickness -1 fills the circle, and Scalar(0, 255, 0) is green in BGR.
                    Imgproc.circle(rgbMat, center, lmtSize, new Scalar(0, 255, 0), -1);
                }
            });

            totalTime = System.currentTimeMillis() - start;
            Log.d("cv", "程序运行时间19：" + totalTime + "ms");
            // writeToFile receives the annotated image and the count, and its return value becomes
            // imgUrl.
            String imgUrl = writeToFile(rgbMat, mImgPath, num);
            totalTime = System.currentTimeMillis() - start;
            Log.d("cv", "程序运行时间：" + totalTime + "ms");
            Log.d("cv", "数量：" + num);
            Log.d("cv", "次数：" + t);

            mMap.put("num", num);
            mMap.put("imgUrl", imgUrl);
            // Width and height are read before the release below.
            mMap.put("pixel", rgbMat.width() + "*" + rgbMat.height());
            rgbMat.release();
            grayMat.release(); //释放内存 OpenCV!!
        } catch (Exception e) {
            // Any failure above, such as a bad threshold string or an unreadable image, lands
            // here, and the map is returned without the entries not yet put.
            String errText = "imgdealnew1--" + e.toString();
            MyErrorText.writeText(mContext, errText);
        }
        return mMap;
    }
}
