{"manufacturer": "StandIn", "device_name": "robolectric", "twrp_install_command": "", "cwmr_install_command": "",
 "recoveries": [
  {"name": "TWRP 2.8.0.1", "url": "http://recoveries.example/android/recoveries/files/twrp-2.8.0.1-robolectric.img"},
  {"name": "CWR 6.0.4.7", "url": "http://recoveries.example/android/recoveries/files/cwm-6.0.4.7-robolectric.img"}
 ]}
