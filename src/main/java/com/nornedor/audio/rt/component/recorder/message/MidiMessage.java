/*
 * Builds a MIDI event message. Each AudioMidiEvent is encoded to a JSON string with the caller's
 * Gson instance, and the message takes the MIDI event id and the next value of the shared sequence
 * counter.
 */
package com.nornedor.audio.rt.component.recorder.message;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.nornedor.audio.rt.component.core.message.BaseMessage;
import com.nornedor.audio.rt.component.core.message.ChannelMessage;
import com.nornedor.audio.rt.component.core.message.ChannelMessageType;
import com.nornedor.audio.rt.component.core.utils.Utils;
import com.nornedor.audio.rt.model.AudioMidiEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MidiMessage extends BaseMessage {

    @SerializedName("7")
    public List<String> events;

    public static MidiMessage build(Gson encoder, List<AudioMidiEvent> audioMidiEvents) {
        MidiMessage message = new MidiMessage();
        message.msgId = ChannelMessageType.Id.MSG_ID_EVT_MIDI;
        message.seq = Utils.seq.incrementAndGet();
        List<String> events = new ArrayList<>();
        for (AudioMidiEvent midiEvent : audioMidiEvents) {
            // Each event is encoded on its own, so events holds separate JSON strings rather than
            // one array.
            events.add(encoder.toJson(midiEvent));
        }

        message.events = events;
        return message;
    }

    public static Type getType() {
        return new TypeToken<ChannelMessage<MidiMessage>>(){
        }.getType();
    }
}
