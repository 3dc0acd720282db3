/*
 * Checks sound ids: normalize keeps only ids it knows, and channel ids name the sound except for
 * the default.
 */
package ru.velsaria.connect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageNotificationChannelsTest {
    @Test
    public void unknownSoundsNormalizeToDiamonds() {
        assertEquals("xylophone", MessageNotificationChannels.normalize("xylophone"));
        assertEquals("glukophone", MessageNotificationChannels.normalize("glukophone"));
        // Matching is case-sensitive, and null also falls back to diamonds.
        assertEquals("diamonds", MessageNotificationChannels.normalize("Xylophone"));
        assertEquals("diamonds", MessageNotificationChannels.normalize(null));
    }

    @Test
    public void channelIdNamesTheSoundAndDiamondsKeepsTheOriginalChannel() {
        assertEquals("libera_messages_xylophone_v1", MessageNotificationChannels.channelId("xylophone"));
        assertEquals("libera_messages_glukophone_v1", MessageNotificationChannels.channelId("glukophone"));
        // Diamonds and an unknown id such as bell both map to the original SOUND channel.
        assertEquals(MessageNotificationChannels.SOUND, MessageNotificationChannels.channelId("diamonds"));
        assertEquals(MessageNotificationChannels.SOUND, MessageNotificationChannels.channelId("bell"));
    }
}
