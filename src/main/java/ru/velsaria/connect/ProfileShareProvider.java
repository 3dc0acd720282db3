package ru.velsaria.connect;

import androidx.core.content.FileProvider;

/**
 * Serves the photos that ProfilePhotoShare writes, under "<package>.profile.share"; a class of its
 * own, as Capacitor's FileProvider is already registered for "<package>.fileprovider".
 */
public class ProfileShareProvider extends FileProvider {
}
