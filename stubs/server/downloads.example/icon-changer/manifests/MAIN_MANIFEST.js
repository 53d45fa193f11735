{"manifests":[
 {"name":"Battery","manifest":"http://downloads.example/icon-changer/manifests/battery.js","icon":"http://downloads.example/icon-changer/packs/battery.png"},
 {"name":"Download","manifest":"http://downloads.example/icon-changer/manifests/download.js","icon":"http://downloads.example/icon-changer/packs/download.png"}
]}
