{"donate_link":"http://manifests.example/donate","themes":[
 {"title":"Ocean","url":"http://manifests.example/theme-manager/ocean/ocean.zip","version":"1.0","description":"Teal status bar icons","developer":"Sea Dev","screenshots":["http://manifests.example/theme-manager/ocean/screen1.png","http://manifests.example/theme-manager/ocean/screen2.png"],"densities":["mdpi"]}
]}
