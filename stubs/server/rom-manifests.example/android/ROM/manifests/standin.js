{"version": "1",
 "homepage": "http://roms.example/",
 "roms": [
  {"name": "StandIn ROM 1.1", "summary": "Newest build", "label": "Nightlies", "devices": ["robolectric"],
   "modversion": "1.1-20240301-StandIn", "product": "robolectric", "filename": "StandIn-1.1-robolectric.zip",
   "urls": ["http://roms.example/android/ROM/files/StandIn-1.1-robolectric.zip"], "incremental": 20240301},
  {"name": "StandIn ROM 1.0", "summary": "Stable build", "label": "Stable", "devices": ["robolectric"],
   "modversion": "1.0-20240101-StandIn", "product": "robolectric", "filename": "StandIn-1.0-robolectric.zip",
   "urls": ["http://roms.example/android/ROM/files/StandIn-1.0-robolectric.zip"], "incremental": 20240101},
  {"name": "StandIn ROM 0.9", "summary": "Old build on a mirror that is down", "label": "Stable", "devices": ["robolectric"],
   "modversion": "0.9-20231201-StandIn", "product": "robolectric", "filename": "StandIn-0.9-robolectric.zip",
   "urls": ["http://roms.example:8080/android/ROM/files/StandIn-0.9-robolectric.zip"], "incremental": 20231201}
 ],
 "apps": [
  {"name": "StandIn Tools", "summary": "Settings for the StandIn ROM", "package": "com.example.standin.tools",
   "label": "Apps"}
 ]}
