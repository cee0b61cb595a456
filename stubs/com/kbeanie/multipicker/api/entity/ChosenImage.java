// Stand-in for kbeanie multipicker: a picked image and its local file path.
package com.kbeanie.multipicker.api.entity;

public class ChosenImage {
    private String originalPath;

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }
}
