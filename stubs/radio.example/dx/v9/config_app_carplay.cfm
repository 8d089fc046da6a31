<?xml version="1.0" encoding="UTF-8"?>
<stations>
    <station>
        <stationcallsign>DEMO</stationcallsign>
        <stationtitle>Demo Radio</stationtitle>
        <stationimage>http://radio.example/images/demo.png</stationimage>
        <stationstatusurl>http://radio.example/status/demo.xml</stationstatusurl>
        <stationstreams>
            <stream>
                <streamtype>live</streamtype>
                <streamtitle>Demo Radio Live</streamtitle>
                <streamimage>http://radio.example/images/demo-live.png</streamimage>
                <streamurl>http://radio.example/audio/silence.wav?stream=demo-live</streamurl>
            </stream>
            <stream>
                <streamtype>ondemand</streamtype>
                <streamtitle>Morning Show</streamtitle>
                <streamimage>http://radio.example/images/morning.png</streamimage>
                <streamurl>http://radio.example/audio/silence.wav?stream=morning</streamurl>
                <streamduration>1800.6</streamduration>
            </stream>
            <stream>
                <streamtype>ondemand</streamtype>
                <streamtitle>Evening News</streamtitle>
                <streamimage></streamimage>
                <streamurl>http://radio.example/audio/silence.wav?stream=news</streamurl>
                <streamduration>599.4</streamduration>
            </stream>
        </stationstreams>
    </station>
    <station>
        <stationcallsign>DEMO2</stationcallsign>
        <stationtitle>Demo Talk</stationtitle>
        <stationimage>http://radio.example/images/talk.png</stationimage>
        <stationstatusurl></stationstatusurl>
        <stationstreams>
            <stream>
                <streamtype>live</streamtype>
                <streamtitle>Demo Talk Live</streamtitle>
                <streamimage>http://radio.example/images/talk-live.png</streamimage>
                <streamurl>http://radio.example/audio/silence.wav?stream=talk-live</streamurl>
            </stream>
            <stream>
                <streamtype>ondemand</streamtype>
                <streamtitle>Interview</streamtitle>
                <streamimage>http://radio.example/images/interview.png</streamimage>
                <streamurl>http://radio.example/audio/silence.wav?stream=interview</streamurl>
                <streamduration>1200.0</streamduration>
            </stream>
        </stationstreams>
    </station>
</stations>
