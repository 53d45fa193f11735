{"manufacturer":"Example","device_name":"example","twrp_install_command":"","cwmr_install_command":"","recoveries":[]}
