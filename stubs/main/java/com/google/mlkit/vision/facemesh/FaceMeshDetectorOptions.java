// Stand-in for ML Kit's FaceMeshDetectorOptions: the stand-in detector has no use cases.
package com.google.mlkit.vision.facemesh;

public class FaceMeshDetectorOptions {
    public static class Builder {
        public Builder setUseCase(int useCase) {
            return this;
        }

        public FaceMeshDetectorOptions build() {
            return new FaceMeshDetectorOptions();
        }
    }
}
