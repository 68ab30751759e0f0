// Stand-in for ML Kit's FaceMeshDetection: hands out the stand-in detector.
package com.google.mlkit.vision.facemesh;

public class FaceMeshDetection {
    public static FaceMeshDetector getClient(FaceMeshDetectorOptions options) {
        return new FaceMeshDetector();
    }
}
