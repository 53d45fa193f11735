{"logo_path":"/dev/block/mmcblk0p19","logos":[
{"title":"HTC Green","url":"http://bootlogos.example/boot-logo-changer/logos/mecha_htc.img","icon":"http://bootlogos.example/boot-logo-changer/icons/mecha_htc.png","author":"Bolt Team","filename":"mecha_htc.img"},
{"title":"Blue Bolt","url":"http://bootlogos.example/boot-logo-changer/logos/mecha_blue.img","icon":"http://bootlogos.example/boot-logo-changer/icons/mecha_blue.png","author":"Bolt Team","filename":"mecha_blue.img"}
]}
