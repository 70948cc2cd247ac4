package ru.pelvitra.zvezdatv;

import ru.pelvitra.zvezdatv.common.ApiZvezdatv;

public class ZvezdaApplication extends ru.pelvitra.zvezdatv.common.ZvezdaApplication
{
    public static ZvezdaApplication _instance;

    @Override
    public void onCreate()
    {
        super.onCreate();
        _instance = this;

        // The API host can be pointed elsewhere (e.g. the stand-in server in stubs/) by this setting.
        String host = System.getProperty("zvezdatv.api.host");
        if (host != null && !host.isEmpty()) {
            ApiZvezdatv.getInstanceSilent(this).setHost(host);
        }
    }
}
