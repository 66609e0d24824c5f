package com.apptimize;

public interface EnrollmentListener
{

    void onEnroll(ConfigEntity experiment);

    void onUnenroll(ConfigEntity experiment, Apptimize.UnenrollmentReason reason);

}
