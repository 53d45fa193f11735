{"minversion": 1,
 "manifests": [
  {"id": "standin", "name": "StandIn ROM", "summary": "A small ROM for the stand-in phone",
   "icon": "http://roms.example/android/ROM/manifests/images/standin.png",
   "manifest": "https://rom-manifests.example/android/ROM/manifests/standin.js",
   "addons": "https://rom-manifests.example/android/ROM/manifests/standin_addons.js",
   "devices": ["robolectric"], "category": "ROMs", "premium": false,
   "screenshots": ["http://roms.example/android/ROM/screenshots/standin-1.png"],
   "homepage": "http://roms.example/", "lastmodified": 1709251200000,
   "rating": {"total": 45, "count": 10, "downloads": 120, "date": 1709251200000}},
  {"id": "otherrom", "name": "Other ROM", "summary": "Only for another phone",
   "manifest": "https://rom-manifests.example/android/ROM/manifests/otherrom.js",
   "devices": ["maguro"], "category": "ROMs"}
 ],
 "websites": [
  {"name": "ROM Forum", "url": "http://roms.example/forum", "summary": "Talk about ROMs"}
 ]}
