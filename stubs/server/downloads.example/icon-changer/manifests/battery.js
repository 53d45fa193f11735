{"package_name":"com.android.systemui","icons":[
 {"name":"Green Battery","icon":"http://downloads.example/icon-changer/packs/green_battery.png","url":"http://downloads.example/icon-changer/packs/green_battery.zip","desc":"Green, 10% steps","increment":"10"},
 {"name":"Blue Battery","icon":"http://downloads.example/icon-changer/packs/blue_battery.png","url":"http://downloads.example/icon-changer/packs/blue_battery.zip","desc":"Blue, 1% steps","increment":"1"}
]}
