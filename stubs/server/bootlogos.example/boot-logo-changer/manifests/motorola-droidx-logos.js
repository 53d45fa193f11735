{"logo_path":"/dev/block/mmcblk1p10","logos":[
{"title":"Red Eye","url":"http://bootlogos.example/boot-logo-changer/logos/droidx_eye.img","icon":"http://bootlogos.example/boot-logo-changer/icons/droidx_eye.png","author":"Motofan","filename":"droidx_eye.img"},
{"title":"Green Android","url":"http://bootlogos.example/boot-logo-changer/logos/droidx_android.img","icon":"http://bootlogos.example/boot-logo-changer/icons/droidx_android.png","author":"Droid Crew","filename":"droidx_android.img"},
{"title":"Carbon","url":"http://bootlogos.example/boot-logo-changer/logos/droidx_carbon.img","icon":"http://bootlogos.example/boot-logo-changer/icons/droidx_carbon.png","author":"Motofan","filename":"droidx_carbon.img"}
]}
