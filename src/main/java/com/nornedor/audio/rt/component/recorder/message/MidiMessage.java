package com.nornedor.audio.rt.component.recorder.message;

import com.google.a.a.c_2;
import com.google.a.c.a_2;
import com.google.a.e;
import com.nornedor.audio.rt.component.core.message.BaseMessage;
import com.nornedor.audio.rt.component.core.message.ChannelMessage;
import com.nornedor.audio.rt.component.core.utils.Utils;
import com.nornedor.audio.rt.model.AudioMidiEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MidiMessage extends BaseMessage {

    @c_2(a = "7")
    public List<String> events;

    public static MidiMessage build(e encoder, List<AudioMidiEvent> audioMidiEvents) {
        MidiMessage message = new MidiMessage();
        // Fixed id, distinct from the four ids AudioMessage picks from.
        message.msgId = 4003;
        message.seq = Utils.seq.incrementAndGet();
        List<String> events = new ArrayList<>();
        // One string per input event, in input order; an empty input list gives an empty list.
        for (AudioMidiEvent midiEvent : audioMidiEvents) {
            events.add(encoder.a(midiEvent));
        }

        message.events = events;
        return message;
    }

    public static Type getType() {
        return new a_2<ChannelMessage<MidiMessage>>(){
        }.getType();
    }
}
