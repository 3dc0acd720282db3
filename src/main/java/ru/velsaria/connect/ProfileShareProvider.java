package ru.velsaria.connect;

import androidx.core.content.FileProvider;

/** Serves the photos that ProfilePhotoShare writes under "<package>.profile.share". */
public class ProfileShareProvider extends FileProvider {
    public ProfileShareProvider() {
        super(R.xml.profile_share_paths);
    }
}
